/*
 * Looks up the issue security scheme that the issue security scheme manager assigns to a project
 * and returns its name, or null when no scheme is assigned.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.dorrizo.jira.commons.jira.JiraManagers;

/**
 * Get the name of the scheme assigned to a project
 */
public class GetIssueSecSchRoutine extends AbstractGetSchRoutine {
    public GetIssueSecSchRoutine(String name) {
        super(name);
    }


    @Override
    public String getSchemeName(Project prj) {
        Scheme sch = JiraManagers.getIssueSecuritySchemeManager().getSchemeFor(prj);
        return sch != null ? sch.getName() : null;
    }
}
