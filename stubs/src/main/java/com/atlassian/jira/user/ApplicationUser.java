// Stand-in for the host's com.atlassian.jira.user.ApplicationUser (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser {
    String getKey();

    String getUsername();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    Long getDirectoryId();

    User getDirectoryUser();
}
