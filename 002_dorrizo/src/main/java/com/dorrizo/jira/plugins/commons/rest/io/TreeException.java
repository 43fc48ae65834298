package com.dorrizo.jira.plugins.commons.rest.io;

/**
 * Unchecked, so tree operations throw it without declaring it; the REST services catch it and
 * return its message as the response error.
 */
public class TreeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TreeException() {
        super();
    }

    public TreeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TreeException(String message) {
        super(message);
    }

    public TreeException(Throwable cause) {
        super(cause);
    }

}
