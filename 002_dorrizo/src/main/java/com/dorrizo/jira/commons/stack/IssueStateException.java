/*
 * Unchecked exception for the issue state stack; the IssueStateStack constructor throws it with a
 * message when given a null issue.
 */
package com.dorrizo.jira.commons.stack;

public class IssueStateException extends RuntimeException {

	private static final long serialVersionUID = -8329001474387210886L;

	public IssueStateException() {
    }

    public IssueStateException(String message) {
        super(message);
    }

    public IssueStateException(Throwable cause) {
        super(cause);
    }

    public IssueStateException(String message, Throwable cause) {
        super(message, cause);
    }

}
