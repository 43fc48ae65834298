// Stand-in for the host's com.atlassian.jira.issue.index.ReindexAllCancelledEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.index;

public class ReindexAllCancelledEvent {
}
