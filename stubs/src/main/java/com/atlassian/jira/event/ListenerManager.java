// Stand-in for the host's com.atlassian.jira.event.ListenerManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event;

public interface ListenerManager {
}
