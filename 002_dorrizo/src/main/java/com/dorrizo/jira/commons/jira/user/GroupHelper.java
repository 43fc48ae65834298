/*
 * Looks up Jira groups by name, lists a group's members or a user's groups, and tests membership
 * through the user-group manager from JiraManagers. No state is kept; set-returning methods build
 * a new HashSet, left empty when the manager returns null.
 */
package com.dorrizo.jira.commons.jira.user;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class GroupHelper {
	
	private GroupHelper() { }

	public static Group getGroup(String name) {
		return JiraManagers.getUserGroupManager().getGroupObject(name);
	}
	
	public static boolean groupExists(String name) {
		return getGroup(name) != null;
	}
	/**
	 * Fetches all users in a group.
	 * @param group {@link Group} object.
	 * @return A set of {@link ApplicationUser} objects.
	 */
	public static Set<ApplicationUser> getAllUsersInGroup(Group group) {
		final Set<ApplicationUser> ret = new HashSet<ApplicationUser>();
		final Collection<User> c = JiraManagers.getUserGroupManager().getUsersInGroup(group);
		if (c != null) {
			for (User u : c) {
				// Each member is resolved again by name via UserHelper.toUserObject, which tries
				// the value as a key first; a name that resolves to nothing adds null.
				ret.add(UserHelper.toUserObject(u.getName()));
			}
		}
		return ret;
	}

	public static Set<Group> getUserGroups(ApplicationUser user) {
		final Set<Group> ret = new HashSet<Group>();
		// A null user throws here, unlike in isUserInGroup.
		final Collection<Group> c = JiraManagers.getUserGroupManager().getGroupsForUser(user.getName());
		if (c != null) {
			ret.addAll(c);
		}
		return ret;
	}
	
	public static boolean isUserInGroup(ApplicationUser user, Group group) {
		return (user != null) && (JiraManagers.getUserGroupManager().isUserInGroup(user.getDirectoryUser(), group));
	}
	
}
