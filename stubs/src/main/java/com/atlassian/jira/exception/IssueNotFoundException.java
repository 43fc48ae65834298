// Stand-in for the host's com.atlassian.jira.exception.IssueNotFoundException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.exception;

public class IssueNotFoundException extends RuntimeException {
    public IssueNotFoundException(String message) {
        super(message);
    }
}
