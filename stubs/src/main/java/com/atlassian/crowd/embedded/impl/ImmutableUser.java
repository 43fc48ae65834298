// Stand-in for the host's com.atlassian.crowd.embedded.impl.ImmutableUser (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.User;

/**
 * This stub overrides neither equals nor hashCode, so two users built with the same fields are
 * unequal here, unlike Crowd's ImmutableUser, which overrides both.
 */
public class ImmutableUser implements User {
    private final long directoryId;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    public ImmutableUser(long directoryId, String name, String displayName, String emailAddress, boolean active) {
        this.directoryId = directoryId;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    public static Builder newUser() {
        return new Builder();
    }

    /**
     * A builder that starts from the fields of the given user.
     */
    public static Builder newUser(User user) {
        return new Builder().directoryId(user.getDirectoryId()).name(user.getName()).displayName(user.getDisplayName())
                .emailAddress(user.getEmailAddress()).active(user.isActive());
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public boolean isActive() {
        return active;
    }

    public static class Builder {
        private long directoryId;
        private String name;
        private String displayName;
        private String emailAddress;
        private boolean active;

        public Builder directoryId(long directoryId) {
            this.directoryId = directoryId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder emailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public User toUser() {
            return new ImmutableUser(directoryId, name, displayName, emailAddress, active);
        }
    }
}
