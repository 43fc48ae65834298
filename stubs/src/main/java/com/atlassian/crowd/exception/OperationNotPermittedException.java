// Stand-in for the host's com.atlassian.crowd.exception.OperationNotPermittedException (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
