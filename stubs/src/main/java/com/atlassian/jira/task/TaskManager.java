// Stand-in for the host's com.atlassian.jira.task.TaskManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.task;

public interface TaskManager {
}
