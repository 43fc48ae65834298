// Stand-in for the host's com.atlassian.jira.bc.EntityNotFoundException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc;

public class EntityNotFoundException extends Exception {
    public EntityNotFoundException(String message) {
        super(message);
    }
}
