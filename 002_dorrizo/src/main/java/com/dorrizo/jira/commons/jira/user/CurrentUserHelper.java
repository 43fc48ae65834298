package com.dorrizo.jira.commons.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.Locale;

/**
 * Static accessors for whoever the authentication context reports as the current user; anonymous
 * requests yield null or false.
 */
public final class CurrentUserHelper {

	private CurrentUserHelper() { }

	public static ApplicationUser getLoggedInUser() {
		return JiraManagers.getJiraAuthenticationContext().getUser();
	}
	
	/**
	 * @return {@link User} object (Crowd).
	 */
	public static User getLoggedInDirectoryUser() {
		ApplicationUser u = getLoggedInUser();
		// An anonymous request has no user, so there is no Crowd user either.
		return (u != null) ? u.getDirectoryUser() : (null);
	}
	/**
	 * Retrieves the logged in user.
	 * @return {@link String} object representing the logged in user's name. 
	 * It may be <b>null</b> in case of logged in is a anonymous user. 
	 */
	public static String getLoggedInUserName() {
		final ApplicationUser currentUser = getLoggedInUser();
        return (currentUser == null) ? (null) : (currentUser.getName());
	}

	/**
	 * Same null rule as the user name: an anonymous request gives null, not an empty key.
	 */
	public static String getLoggedInUserKey() {
		final ApplicationUser currentUser = getLoggedInUser();
		return (currentUser == null) ? (null) : (currentUser.getKey());
	}

	/**
	 * @return The locale for the logged in user.
	 */
	public static Locale getLocale() {
		// Taken from the authentication context, not from the stored user preferences read by
		// UserHelper.getUserLocale.
		return JiraManagers.getJiraAuthenticationContext().getLocale();
	}

	public static boolean isUserAdministrator() {
		final ApplicationUser cu = getLoggedInUser();
		// The null check keeps anonymous requests from reaching the permission lookup; they are
		// never administrators.
		return (cu != null) && UserHelper.isAdministrator(cu);
	}
	public static boolean isUserProjectManager() {
		final ApplicationUser cu = getLoggedInUser();
		return (cu != null) && UserHelper.isProjectManager(cu); 
	}
	
}
