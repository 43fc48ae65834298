/*
 * Marks a tree operation that was refused, such as any write on ReadOnlyFileTree. Each constructor
 * only passes its message and cause on to TreeException.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

public class PermissionViolationException extends TreeException {

    private static final long serialVersionUID = -3234982464516312610L;

    public PermissionViolationException() {
        super();
    }

    public PermissionViolationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PermissionViolationException(String message) {
        super(message);
    }

    public PermissionViolationException(Throwable cause) {
        super(cause);
    }

}
