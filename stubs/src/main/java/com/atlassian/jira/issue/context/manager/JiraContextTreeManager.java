// Stand-in for the host's com.atlassian.jira.issue.context.manager.JiraContextTreeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.context.manager;

public class JiraContextTreeManager {
}
