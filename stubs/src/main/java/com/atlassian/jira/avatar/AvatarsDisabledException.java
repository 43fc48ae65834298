// Stand-in for the host's com.atlassian.jira.avatar.AvatarsDisabledException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.avatar;

public class AvatarsDisabledException extends RuntimeException {
    public AvatarsDisabledException(String message) {
        super(message);
    }
}
