/*
 * Returns the name of the issue type configuration scheme that the issue type scheme manager
 * reports for a project, or null when that manager finds no scheme.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;

public class GetIssueTypeSchRoutine extends AbstractGetSchRoutine {

    public GetIssueTypeSchRoutine(String name) {
        super(name);
    }

    @Override
    public String getSchemeName(Project prj) {
        FieldConfigScheme itScheme = JiraManagers.getIssueTypeSchemeManager().getConfigScheme(prj);
        return itScheme != null ? itScheme.getName() : null;
    }
}
