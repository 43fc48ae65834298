// Stand-in for the host's com.atlassian.jira.rpc.exception.RemoteAuthenticationException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.rpc.exception;

public class RemoteAuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteAuthenticationException(String message) {
        super(message);
    }
}
