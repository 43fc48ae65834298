/*
 * Returns the name of the workflow scheme that the workflow scheme manager, reached through
 * ComponentAccessor, reports for a project, or null when no scheme comes back.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

/**
 * Get the name of the scheme assigned to a project
 */
public class GetWFSchRoutine extends AbstractGetSchRoutine {

    public GetWFSchRoutine(String name) {
        super(name);
    }

    @Override
    public String getSchemeName(Project prj) {
        Scheme sch = ComponentAccessor.getWorkflowSchemeManager().getSchemeFor(prj);

        return sch != null ? sch.getName() : null;
    }
}
