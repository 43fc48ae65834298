// Stand-in for the host's com.atlassian.jira.config.IssueTypeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.config;

public interface IssueTypeManager {
}
