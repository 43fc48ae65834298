// Stand-in for the host's com.atlassian.jira.web.util.AttachmentException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.web.util;

public class AttachmentException extends Exception {
    public AttachmentException(String message) {
        super(message);
    }
}
