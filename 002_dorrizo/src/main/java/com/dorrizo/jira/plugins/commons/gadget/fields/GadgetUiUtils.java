/*
 * Static helper that turns a user name or key into the URL of that user's small avatar. The avatar
 * service call receives the logged-in user along with the target user. An empty string is returned
 * when the user cannot be resolved or when avatars are disabled.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GadgetUiUtils {

	private static final Log LOG = LogFactory.getLog(GadgetUiUtils.class);

	/**
	 * Not expected to instantiate.
	 */
	private GadgetUiUtils() {

	}

	public static String getAvatarUrl(String usernameOrKey) {
		try {
			ApplicationUser u = UserHelper.toUserObject(usernameOrKey);
			// A null lookup is treated as an unknown user; it is logged only at debug level and
			// answered with an empty string.
			if (u == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Invalid user %s", usernameOrKey));
				}
				return "";
			}

			return ComponentAccessor.getAvatarService().getAvatarURL(
					CurrentUserHelper.getLoggedInUser(), u,
					Avatar.Size.SMALL).toString();
		} catch (AvatarsDisabledException ex) {
			// When avatars are disabled the result is again an empty string rather than an
			// exception.
			LOG.debug("Avatars are disabled.");
			return "";
		}
	}

}
