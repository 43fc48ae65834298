// The host's user avatars (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.net.URI;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The address of a user's avatar, as Jira serves it (the default avatar for no user). Every user may see
 * every avatar here.
 */
public class Avatars implements AvatarService {

	private final ApplicationProperties properties;

	public Avatars(ApplicationProperties properties) {
		this.properties = properties;
	}

	@Override
	public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
		return getAvatarUrlNoPermCheck(avatarUser, size);
	}

	@Override
	public URI getAvatarUrlNoPermCheck(ApplicationUser avatarUser, Avatar.Size size) {
		String owner = avatarUser == null ? "" : "&ownerId=" + avatarUser.getKey();
		return URI.create(properties.getString("jira.baseurl") + "/secure/useravatar?size=" + size.name().toLowerCase() + owner);
	}
}
