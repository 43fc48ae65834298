// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.ScreenableIssueOperation;

public interface FieldScreenSchemeItem {
    ScreenableIssueOperation getIssueOperation();

    FieldScreen getFieldScreen();
}
