// Stand-in for the host's com.atlassian.jira.issue.index.ReindexAllStartedEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.index;

public class ReindexAllStartedEvent {
}
