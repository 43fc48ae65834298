// Stand-in for the host's com.atlassian.crowd.embedded.api.User (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    String getDisplayName();

    String getEmailAddress();

    long getDirectoryId();

    boolean isActive();
}
