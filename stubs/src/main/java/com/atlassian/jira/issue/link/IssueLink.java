// Stand-in for the host's com.atlassian.jira.issue.link.IssueLink (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

public interface IssueLink {
}
