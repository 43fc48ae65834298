// Stand-in for the host's com.atlassian.jira.user.DelegatingApplicationUser (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public class DelegatingApplicationUser implements ApplicationUser {
    private final String key;
    private final User user;

    public DelegatingApplicationUser(String key, User user) {
        this.key = key;
        this.user = user;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return user.getName();
    }

    public String getName() {
        return user.getName();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    public String getEmailAddress() {
        return user.getEmailAddress();
    }

    public Long getDirectoryId() {
        return user.getDirectoryId();
    }

    public User getDirectoryUser() {
        return user;
    }

    /**
     * Users are equal by their key.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationUser && key.equals(((ApplicationUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
