// Stand-in for the host's com.atlassian.jira.issue.customfields.impl.FieldValidationException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
    public FieldValidationException(String message) {
        super(message);
    }
}
