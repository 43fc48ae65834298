// Stand-in for the host's com.atlassian.jira.exception.PermissionException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.exception;

public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
