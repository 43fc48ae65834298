// Stand-in for the host's com.atlassian.jira.issue.index.DefaultIndexManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.index;

public class DefaultIndexManager {
    /**
     * The stand-in keeps no searchers, so there is nothing to flush.
     */
    public static void flushThreadLocalSearchers() {
    }
}
