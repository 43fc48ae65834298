// Stand-in for the host's com.atlassian.crowd.exception.runtime.OperationFailedException (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.exception.runtime;

public class OperationFailedException extends RuntimeException {
    public OperationFailedException(String message) {
        super(message);
    }
}
