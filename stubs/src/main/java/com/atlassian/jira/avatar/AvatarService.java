// Stand-in for the host's com.atlassian.jira.avatar.AvatarService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;

public interface AvatarService {
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);

    URI getAvatarUrlNoPermCheck(ApplicationUser avatarUser, Avatar.Size size);
}
