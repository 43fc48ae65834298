// The host's project roles and their actors (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollection.Reason;

/**
 * The project roles (Jira's default Users, Developers and Administrators to start with) and, per project,
 * each role's actors: users (by key) and groups, whose members then hold the role. Through the
 * ProjectRoleService, administrators and the project's administrators add and remove actors.
 */
public class ProjectRoles implements ProjectRoleManager, ProjectRoleService {

	static final String USER_ACTOR = "atlassian-user-role-actor";
	/** Jira's project permission "Administer Projects". */
	static final int PROJECT_ADMIN = 23;

	/** A role as the host stores it. */
	static final class Role implements ProjectRole {
		private final Long id;
		private final String name;

		Role(Long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ProjectRole && id.equals(((ProjectRole) o).getId());
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final Users users;
	private final Map<Long, ProjectRole> roles = new LinkedHashMap<Long, ProjectRole>();
	/** "roleId:projectId" to the user keys and the group names that are the role's actors there. */
	private final Map<String, Set<String>> userActors = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> groupActors = new HashMap<String, Set<String>>();
	private long nextId = 10000;

	public ProjectRoles(Users users) {
		this.users = users;
		addRole("Users");
		addRole("Developers");
		addRole("Administrators");
	}

	/** Adds a role, or gives the one of that name. */
	public synchronized ProjectRole addRole(String name) {
		ProjectRole r = getProjectRole(name);
		if (r == null) {
			r = new Role(nextId++, name);
			roles.put(r.getId(), r);
		}
		return r;
	}

	/** Makes a user an actor of the role in the project. */
	public synchronized void addUserActor(ProjectRole role, Project project, String userName) {
		actors(userActors, role, project).add(users.getUserByName(userName).getKey());
	}

	/** Makes a group an actor of the role in the project: its members hold the role. */
	public synchronized void addGroupActor(ProjectRole role, Project project, String groupName) {
		actors(groupActors, role, project).add(groupName);
	}

	private static Set<String> actors(Map<String, Set<String>> actors, ProjectRole role, Project project) {
		String k = role.getId() + ":" + project.getId();
		if (!actors.containsKey(k)) {
			actors.put(k, new LinkedHashSet<String>());
		}
		return actors.get(k);
	}

	@Override
	public synchronized Collection<ProjectRole> getProjectRoles() {
		return new ArrayList<ProjectRole>(roles.values());
	}

	@Override
	public synchronized Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
		Collection<ProjectRole> ret = new ArrayList<ProjectRole>();
		for (ProjectRole r : roles.values()) {
			if (isUserInProjectRole(user, r, project)) {
				ret.add(r);
			}
		}
		return ret;
	}

	@Override
	public synchronized ProjectRole getProjectRole(Long id) {
		return roles.get(id);
	}

	@Override
	public synchronized ProjectRole getProjectRole(String name) {
		for (ProjectRole r : roles.values()) {
			if (r.getName().equalsIgnoreCase(name)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public synchronized boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
		return user != null && project != null && memberKeys(projectRole, project).contains(user.getKey());
	}

	@Override
	public synchronized ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project) {
		final Set<ApplicationUser> members = new LinkedHashSet<ApplicationUser>();
		for (String key : memberKeys(projectRole, project)) {
			members.add(users.getUserByKey(key));
		}
		return () -> members;
	}

	/** The keys of the users who hold the role in the project, as actors or through a group. */
	private Set<String> memberKeys(ProjectRole projectRole, Project project) {
		Set<String> keys = new LinkedHashSet<String>(actors(userActors, projectRole, project));
		for (String group : actors(groupActors, projectRole, project)) {
			for (User u : users.getUsersInGroup(group)) {
				keys.add(users.getUserByName(u.getName()).getKey());
			}
		}
		return keys;
	}

	// ProjectRoleService

	@Override
	public synchronized void addActorsToProjectRole(Collection<String> actors, ProjectRole projectRole, Project project, String actorType,
			ErrorCollection errorCollection) {
		Set<String> current = actorsChecked(projectRole, project, actorType, errorCollection);
		if (current != null) {
			for (String a : actors) {
				if (current.contains(a) || !(USER_ACTOR.equals(actorType) ? users.getUserByKey(a) != null : users.groupExists(a))) {
					fail(errorCollection, Reason.VALIDATION_FAILED, "'" + a + "' cannot be added: it is not a valid actor or it is one already.");
				}
			}
			if (!errorCollection.hasAnyErrors()) {
				current.addAll(actors);
			}
		}
	}

	@Override
	public synchronized void removeActorsFromProjectRole(Collection<String> actors, ProjectRole projectRole, Project project,
			String actorType, ErrorCollection errorCollection) {
		Set<String> current = actorsChecked(projectRole, project, actorType, errorCollection);
		if (current != null) {
			if (!current.containsAll(actors)) {
				fail(errorCollection, Reason.VALIDATION_FAILED, "Not every one of " + actors + " is an actor of the role.");
			} else {
				current.removeAll(actors);
			}
		}
	}

	/** The role's actors of that type in the project, or null (with an error) when the user may not change them. */
	private Set<String> actorsChecked(ProjectRole projectRole, Project project, String actorType, ErrorCollection errorCollection) {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
		PermissionManager pm = ComponentAccessor.getPermissionManager();
		if (!pm.hasPermission(Permissions.ADMINISTER, user) && !pm.hasPermission(PROJECT_ADMIN, project, user)) {
			fail(errorCollection, Reason.FORBIDDEN, "You cannot edit the configuration of this project role.");
			return null;
		}
		return actors(USER_ACTOR.equals(actorType) ? userActors : groupActors, projectRole, project);
	}

	private static void fail(ErrorCollection errorCollection, Reason reason, String message) {
		errorCollection.addErrorMessage(message);
		errorCollection.getReasons().add(reason);
	}
}
