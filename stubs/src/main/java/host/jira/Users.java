// The host's users and groups (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.runtime.GroupNotFoundException;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

/**
 * The users of one internal directory with their passwords, properties and preferences, and the groups
 * they are in. Names are case-insensitive; a user's key is its lower-cased name, as for users Jira creates.
 */
public class Users implements UserManager, CrowdService, GroupManager, GlobalPermissionManager, UserPropertyManager,
		UserPreferencesManager {

	public static final long DIRECTORY_ID = 1L;
	public static final String ADMINISTRATORS = "jira-administrators";
	public static final String USERS = "jira-users";

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, PropertySet> properties = new HashMap<String, PropertySet>();
	private final Map<String, Map<String, String>> preferences = new HashMap<String, Map<String, String>>();
	private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
	private final Directory directory = () -> "Jira Internal Directory";

	private static String key(String name) {
		return name == null ? null : name.toLowerCase();
	}

	private static Group group(final String name) {
		return new Group() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof Group && name.equals(((Group) o).getName());
			}

			@Override
			public int hashCode() {
				return name.hashCode();
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	public synchronized boolean authenticate(String name, String password) {
		User u = users.get(key(name));
		return u != null && u.isActive() && password.equals(passwords.get(key(name)));
	}

	public synchronized void addGroup(String name) {
		if (!groups.containsKey(name)) {
			groups.put(name, new LinkedHashSet<String>());
		}
	}

	public synchronized void addUserToGroup(String userName, String groupName) {
		addGroup(groupName);
		groups.get(groupName).add(key(userName));
	}

	// UserManager

	@Override
	public synchronized ApplicationUser getUserByKey(String userKey) {
		User u = userKey == null ? null : users.get(userKey);
		return u == null ? null : new DelegatingApplicationUser(userKey, u);
	}

	@Override
	public synchronized ApplicationUser getUserByName(String userName) {
		return getUserByKey(key(userName));
	}

	@Override
	public synchronized Collection<User> getAllUsers() {
		return new ArrayList<User>(users.values());
	}

	@Override
	public Directory getDirectory(Long directoryId) {
		return DIRECTORY_ID == directoryId ? directory : null;
	}

	@Override
	public boolean canUpdateUser(ApplicationUser user) {
		return user != null && getUserByKey(user.getKey()) != null;
	}

	@Override
	public synchronized void updateUser(User user) {
		if (users.containsKey(key(user.getName()))) {
			users.put(key(user.getName()), user);
		}
	}

	// CrowdService

	@Override
	public synchronized User addUser(User user, String credential) throws OperationNotPermittedException {
		if (users.containsKey(key(user.getName()))) {
			throw new OperationNotPermittedException("User " + user.getName() + " already exists");
		}
		User stored = ImmutableUser.newUser(user).directoryId(DIRECTORY_ID).toUser();
		users.put(key(user.getName()), stored);
		passwords.put(key(user.getName()), credential);
		// Every new user is also put in the users' group here, unlike Crowd's addUser, which adds
		// the user to no group.
		addUserToGroup(user.getName(), USERS);
		return stored;
	}

	/** Adds a member to an existing group; false when the user was one already. */
	public synchronized boolean addUserToGroup(User user, Group group) {
		if (!groups.containsKey(group.getName())) {
			throw new GroupNotFoundException(group.getName());
		}
		return groups.get(group.getName()).add(key(user.getName()));
	}

	@Override
	public synchronized boolean isUserMemberOfGroup(User user, Group group) {
		return user != null && group != null && groups.containsKey(group.getName()) && groups.get(group.getName()).contains(key(user.getName()));
	}

	@Override
	public synchronized boolean removeUserFromGroup(User user, Group group) {
		Set<String> members = groups.get(group.getName());
		return members != null && members.remove(key(user.getName()));
	}

	// GroupManager

	@Override
	public synchronized boolean groupExists(String groupName) {
		return groups.containsKey(groupName);
	}

	@Override
	public synchronized Group getGroup(String groupName) {
		return groups.containsKey(groupName) ? group(groupName) : null;
	}

	@Override
	public Group getGroupObject(String groupName) {
		return getGroup(groupName);
	}

	@Override
	public synchronized Collection<User> getUsersInGroup(String groupName) {
		List<User> list = new ArrayList<User>();
		Set<String> members = groups.get(groupName);
		if (members != null) {
			for (String m : members) {
				list.add(users.get(m));
			}
		}
		return list;
	}

	@Override
	public Collection<User> getUsersInGroup(Group group) {
		return getUsersInGroup(group.getName());
	}

	@Override
	public boolean isUserInGroup(User user, Group group) {
		return isUserMemberOfGroup(user, group);
	}

	@Override
	public synchronized Collection<Group> getGroupsForUser(String userName) {
		List<Group> list = new ArrayList<Group>();
		for (Map.Entry<String, Set<String>> g : groups.entrySet()) {
			if (g.getValue().contains(key(userName))) {
				list.add(group(g.getKey()));
			}
		}
		return list;
	}

	// GlobalPermissionManager: administration belongs to the administrators' group, use to every user.

	@Override
	public synchronized Collection<Group> getGroupsWithPermission(int permissionId) {
		// The grants are fixed: administer and system administer go to the administrators' group
		// and every other global permission to the users' group, whereas Jira answers from the
		// groups its global permission settings grant.
		List<Group> list = new ArrayList<Group>();
		if (permissionId == Permissions.ADMINISTER || permissionId == Permissions.SYSTEM_ADMIN) {
			list.add(group(ADMINISTRATORS));
		} else if (Permissions.isGlobalPermission(permissionId)) {
			list.add(group(USERS));
		}
		return list;
	}

	// UserPropertyManager and UserPreferencesManager

	@Override
	public synchronized PropertySet getPropertySet(ApplicationUser user) {
		PropertySet ps = properties.get(user.getKey());
		if (ps == null) {
			ps = new MemoryPropertySet();
			ps.init(new HashMap<Object, Object>(), new HashMap<Object, Object>());
			properties.put(user.getKey(), ps);
		}
		return ps;
	}

	@Override
	public synchronized Preferences getExtendedPreferences(ApplicationUser user) {
		final Map<String, String> prefs;
		if (!preferences.containsKey(user.getKey())) {
			preferences.put(user.getKey(), new HashMap<String, String>());
		}
		prefs = preferences.get(user.getKey());
		return new Preferences() {
			@Override
			public String getString(String key) {
				synchronized (Users.this) {
					return prefs.get(key);
				}
			}

			@Override
			public void setString(String key, String value) {
				synchronized (Users.this) {
					prefs.put(key, value);
				}
			}
		};
	}
}
