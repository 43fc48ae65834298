// Stand-in for the host's com.atlassian.jira.event.ClearCacheEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event;

public class ClearCacheEvent {
    public static final ClearCacheEvent INSTANCE = new ClearCacheEvent();
}
