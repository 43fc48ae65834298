// Stand-in for the host's com.atlassian.jira.exception.RemoveException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
    public RemoveException(String message) {
        super(message);
    }
}
