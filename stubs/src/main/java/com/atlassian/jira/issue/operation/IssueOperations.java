// Stand-in for the host's com.atlassian.jira.issue.operation.IssueOperations (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.operation;

public interface IssueOperations {
    ScreenableIssueOperation CREATE_ISSUE_OPERATION = () -> 0L;
    ScreenableIssueOperation EDIT_ISSUE_OPERATION = () -> 1L;
    ScreenableIssueOperation VIEW_ISSUE_OPERATION = () -> 2L;
}
