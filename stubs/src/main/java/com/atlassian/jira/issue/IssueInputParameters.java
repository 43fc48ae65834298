// Stand-in for the host's com.atlassian.jira.issue.IssueInputParameters (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

public interface IssueInputParameters {
}
