// Stand-in for the host's com.atlassian.jira.avatar.Avatar (Jira and its libraries are not rebuilt).
package com.atlassian.jira.avatar;

public interface Avatar {
    Long getId();

    enum Size {
        SMALL
    }

    enum Type {
        PROJECT
    }
}
