// Stand-in for the host's com.atlassian.jira.issue.security.IssueSecurityLevel (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevel {
    Long getId();

    String getName();
}
