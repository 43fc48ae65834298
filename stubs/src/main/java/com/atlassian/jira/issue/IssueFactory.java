// Stand-in for the host's com.atlassian.jira.issue.IssueFactory (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

public interface IssueFactory {
    MutableIssue getIssue();

    MutableIssue cloneIssue(Issue issue);
}
