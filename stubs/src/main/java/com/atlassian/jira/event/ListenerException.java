// Stand-in for the host's com.atlassian.jira.event.ListenerException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event;

public class ListenerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ListenerException(String message) {
        super(message);
    }
}
