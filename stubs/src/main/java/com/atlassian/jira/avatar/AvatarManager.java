// Stand-in for the host's com.atlassian.jira.avatar.AvatarManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.avatar;

public interface AvatarManager {
    Long getDefaultAvatarId(Avatar.Type ofType);
}
