/*
 * Returns the name of a project's notification scheme, fetched from the manager held by
 * ComponentAccessor, or null when no scheme is assigned to the project.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

public class GetNotificationSchRoutine extends AbstractGetSchRoutine {

    public GetNotificationSchRoutine(String name) {
        super(name);
    }

    @Override
    public String getSchemeName(Project prj) {
        Scheme sch = ComponentAccessor.getNotificationSchemeManager().getSchemeFor(prj);
        return sch != null ? sch.getName() : null;
    }
}
