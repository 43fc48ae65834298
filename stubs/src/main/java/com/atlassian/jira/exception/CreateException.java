// Stand-in for the host's com.atlassian.jira.exception.CreateException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.exception;

public class CreateException extends Exception {
    public CreateException(String message) {
        super(message);
    }
}
