// Stand-in for the host's com.atlassian.jira.rpc.exception.RemotePermissionException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.rpc.exception;

public class RemotePermissionException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemotePermissionException(String message) {
        super(message);
    }
}
