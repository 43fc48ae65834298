/*
 * Unchecked exception for duplicate keys and failed file operations in the content tree.
 */
package com.dorrizo.jira.commons.threading.tree;

public class ContentTreeException extends RuntimeException {
    public ContentTreeException(final String message) {
        super(message);
    }

    public ContentTreeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
