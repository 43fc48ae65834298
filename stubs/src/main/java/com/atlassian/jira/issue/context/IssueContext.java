// Stand-in for the host's com.atlassian.jira.issue.context.IssueContext (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.context;

public interface IssueContext {
    Long getProjectId();

    String getIssueTypeId();
}
