// Stand-in for the host's com.atlassian.jira.issue.operation.ScreenableIssueOperation (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.operation;

public interface ScreenableIssueOperation {
    Long getId();
}
