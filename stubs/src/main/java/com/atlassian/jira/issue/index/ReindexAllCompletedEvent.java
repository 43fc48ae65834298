// Stand-in for the host's com.atlassian.jira.issue.index.ReindexAllCompletedEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.index;

public class ReindexAllCompletedEvent {
}
