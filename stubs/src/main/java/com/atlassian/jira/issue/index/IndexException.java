// Stand-in for the host's com.atlassian.jira.issue.index.IndexException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {
    public IndexException(String message) {
        super(message);
    }
}
