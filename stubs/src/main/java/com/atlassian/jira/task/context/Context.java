// Stand-in for the host's com.atlassian.jira.task.context.Context (Jira and its libraries are not rebuilt).
package com.atlassian.jira.task.context;

public interface Context {
}
