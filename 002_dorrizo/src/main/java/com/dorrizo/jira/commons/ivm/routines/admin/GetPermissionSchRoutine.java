/*
 * Reports the name of the permission scheme associated with a project, or null when the permission
 * scheme manager returns no scheme for it.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.dorrizo.jira.commons.jira.JiraManagers;

public class GetPermissionSchRoutine extends AbstractGetSchRoutine {
    public GetPermissionSchRoutine(String name) {
        super(name);
    }


    @Override
    public String getSchemeName(Project prj) {
        Scheme sch = JiraManagers.getPermissionSchemeManager().getSchemeFor(prj);

        return sch != null ? sch.getName() : null;
    }
}
