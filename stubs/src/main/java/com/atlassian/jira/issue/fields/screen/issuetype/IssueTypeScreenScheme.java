// Stand-in for the host's com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen.issuetype;

public interface IssueTypeScreenScheme {
    String getName();
}
