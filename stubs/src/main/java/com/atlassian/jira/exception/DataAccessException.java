// Stand-in for the host's com.atlassian.jira.exception.DataAccessException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
