/*
 * Returns the name of the issue type screen scheme bound to a project, taken from the issue type
 * screen scheme manager, or null if no scheme comes back.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;

public class GetIssueTypeScreenSchRoutine extends AbstractGetSchRoutine {

    public GetIssueTypeScreenSchRoutine(String name) {
        super(name);
    }

    @Override
    public String getSchemeName(Project prj) {

        IssueTypeScreenScheme sch = JiraManagers.getIssueTypeScreenSchemeManager().getIssueTypeScreenScheme(prj);
        return sch != null ? sch.getName() : null;
    }
}
