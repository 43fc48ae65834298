// The host's permission, notification, workflow and issue security schemes (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

/**
 * The named schemes of one kind (one instance a kind), each project with at most one of them, and the
 * kind's default scheme if it has one. A scheme grants keys (permissions, or for issue security its levels)
 * to a group's members (any user when no group is named), a project role's holders or the project lead;
 * a workflow scheme gives issue types their workflows.
 */
public class Schemes implements PermissionSchemeManager, NotificationSchemeManager, WorkflowSchemeManager, IssueSecuritySchemeManager,
		IssueSecurityLevelManager {

	public static final String GROUP = "group";
	public static final String PROJECT_ROLE = "projectrole";
	public static final String LEAD = "lead";

	/** A key of a scheme given to the holders of a grant. */
	private static final class Grant {
		private final long key;
		private final String type;
		private final String parameter;

		Grant(long key, String type, String parameter) {
			this.key = key;
			this.type = type;
			this.parameter = parameter;
		}
	}

	/** An issue security level of a scheme. */
	private static final class Level implements IssueSecurityLevel {
		private final Long id;
		private final Long schemeId;
		private final String name;

		Level(Long id, Long schemeId, String name) {
			this.id = id;
			this.schemeId = schemeId;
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
	}

	private final String type;
	private final Map<Long, Scheme> schemes = new LinkedHashMap<Long, Scheme>();
	private final Map<Long, Long> projectSchemes = new HashMap<Long, Long>();
	private final Map<Long, List<Grant>> grants = new HashMap<Long, List<Grant>>();
	private final Map<Long, Level> levels = new LinkedHashMap<Long, Level>();
	/** Of a workflow scheme: issue type id (null: the types it names not) to workflow name. */
	private final Map<Long, Map<String, String>> workflows = new HashMap<Long, Map<String, String>>();
	private Scheme defaultScheme;
	private long nextId = 10000;

	/** The schemes of a kind ("PermissionScheme", ...) with its default scheme, if it has one. */
	public Schemes(String type, Long defaultId, String defaultName) {
		this.type = type;
		if (defaultName != null) {
			defaultScheme = new Scheme(defaultId, type, defaultName);
			schemes.put(defaultId, defaultScheme);
		}
	}

	/** The permission schemes with Jira's "Default Permission Scheme", whose grants go to the default roles. */
	public static Schemes permissionSchemes(ProjectRoleManager roles) {
		Schemes s = new Schemes("PermissionScheme", 0L, "Default Permission Scheme");
		int[][] byRole = { { 10, 11, 15, 19, 35, 37, 39, 40, 42, 45, 46 }, { 12, 13, 14, 17, 18, 20, 21, 25, 28, 29, 31, 34, 41 },
				{ 16, 23, 26, 30, 32, 36, 38, 43 } };
		String[] roleNames = { "Users", "Developers", "Administrators" };
		for (int r = 0; r < roleNames.length; r++) {
			for (int permission : byRole[r]) {
				s.grant(s.defaultScheme, permission, PROJECT_ROLE, roles.getProjectRole(roleNames[r]).getId().toString());
			}
		}
		return s;
	}

	/** Adds a scheme of this kind. */
	public synchronized Scheme addScheme(String name) {
		Scheme s = new Scheme(nextId++, type, name);
		schemes.put(s.getId(), s);
		return s;
	}

	/** Grants a key of the scheme: to a group (null: anyone), a project role (its id) or the lead. */
	public synchronized void grant(Scheme scheme, long key, String grantType, String parameter) {
		if (!grants.containsKey(scheme.getId())) {
			grants.put(scheme.getId(), new ArrayList<Grant>());
		}
		grants.get(scheme.getId()).add(new Grant(key, grantType, parameter));
	}

	/** Adds an issue security level to the scheme. */
	public synchronized IssueSecurityLevel addLevel(Scheme scheme, String name) {
		Level l = new Level(nextId++, scheme.getId(), name);
		levels.put(l.getId(), l);
		return l;
	}

	/** Gives, in a workflow scheme, the issue type (null: each type the scheme names not) a workflow. */
	public synchronized void addWorkflow(Scheme scheme, String issueTypeId, String workflowName) {
		if (!workflows.containsKey(scheme.getId())) {
			workflows.put(scheme.getId(), new HashMap<String, String>());
		}
		workflows.get(scheme.getId()).put(issueTypeId, workflowName);
	}

	/** The workflow the project's workflow scheme gives the issue type, or null when it names none. */
	public synchronized String getWorkflowName(Project project, String issueTypeId) {
		Scheme s = getSchemeFor(project);
		Map<String, String> m = s == null ? null : workflows.get(s.getId());
		return m == null ? null : m.containsKey(issueTypeId) ? m.get(issueTypeId) : m.get(null);
	}

	/** Whether the scheme of the project grants the key to the user (null: anonymous). */
	public boolean isGranted(Project project, long key, ApplicationUser user) {
		List<Grant> list;
		synchronized (this) {
			Scheme s = getSchemeFor(project);
			if (s == null || !grants.containsKey(s.getId())) {
				return false;
			}
			list = new ArrayList<Grant>(grants.get(s.getId()));
		}
		for (Grant g : list) {
			if (g.key == key && holds(g, project, user)) {
				return true;
			}
		}
		return false;
	}

	private static boolean holds(Grant g, Project project, ApplicationUser user) {
		if (GROUP.equals(g.type)) {
			GroupManager groups = ComponentAccessor.getGroupManager();
			return g.parameter == null || (user != null && groups.isUserInGroup(user.getDirectoryUser(), groups.getGroup(g.parameter)));
		}
		if (PROJECT_ROLE.equals(g.type)) {
			ProjectRoleManager roles = ComponentAccessor.getComponent(ProjectRoleManager.class);
			ProjectRole role = roles.getProjectRole(Long.valueOf(g.parameter));
			return role != null && roles.isUserInProjectRole(user, role, project);
		}
		return LEAD.equals(g.type) && user != null && user.getKey().equals(project.getLeadUserKey());
	}

	// SchemeManager

	@Override
	public synchronized Scheme getSchemeFor(Project project) {
		Long id = projectSchemes.get(project.getId());
		return id == null ? null : schemes.get(id);
	}

	@Override
	public synchronized Scheme getSchemeObject(String name) {
		for (Scheme s : schemes.values()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public synchronized Scheme getSchemeObject(Long id) {
		return schemes.get(id);
	}

	@Override
	public synchronized void addSchemeToProject(Project project, Scheme scheme) {
		projectSchemes.put(project.getId(), scheme.getId());
	}

	@Override
	public synchronized void addDefaultSchemeToProject(Project project) {
		if (defaultScheme != null) {
			addSchemeToProject(project, defaultScheme);
		}
	}

	@Override
	public synchronized void removeSchemesFromProject(Project project) {
		projectSchemes.remove(project.getId());
	}

	@Override
	public synchronized List<Project> getProjects(Scheme scheme) {
		List<Project> list = new ArrayList<Project>();
		for (Map.Entry<Long, Long> e : projectSchemes.entrySet()) {
			if (e.getValue().equals(scheme.getId())) {
				list.add(ComponentAccessor.getProjectManager().getProjectObj(e.getKey()));
			}
		}
		return list;
	}

	@Override
	public synchronized Scheme getDefaultSchemeObject() {
		return defaultScheme;
	}

	@Override
	public synchronized Collection<Scheme> getAssociatedSchemes(boolean includeDefault) {
		List<Scheme> list = new ArrayList<Scheme>();
		for (Scheme s : schemes.values()) {
			if (projectSchemes.containsValue(s.getId()) || (includeDefault && s == defaultScheme)) {
				list.add(s);
			}
		}
		return list;
	}

	// IssueSecurityLevelManager

	@Override
	public synchronized List<IssueSecurityLevel> getIssueSecurityLevels(long schemeId) {
		List<IssueSecurityLevel> list = new ArrayList<IssueSecurityLevel>();
		for (Level l : levels.values()) {
			if (l.schemeId == schemeId) {
				list.add(l);
			}
		}
		return list;
	}

	@Override
	public synchronized GenericValue getIssueSecurityLevel(Long id) {
		Level l = levels.get(id);
		if (l == null) {
			return null;
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", l.id);
		fields.put("scheme", l.schemeId);
		fields.put("name", l.name);
		return new GenericValue(null, "SchemeIssueSecurityLevels", fields);
	}

	@Override
	public synchronized String getIssueSecurityName(Long id) {
		return levels.containsKey(id) ? levels.get(id).name : null;
	}

	@Override
	public List<IssueSecurityLevel> getUsersSecurityLevels(Project project, User user) {
		Scheme s = getSchemeFor(project);
		ApplicationUser u = user == null ? null : ComponentAccessor.getUserManager().getUserByName(user.getName());
		List<IssueSecurityLevel> list = new ArrayList<IssueSecurityLevel>();
		if (s != null) {
			for (IssueSecurityLevel l : getIssueSecurityLevels(s.getId())) {
				if (isGranted(project, l.getId(), u)) {
					list.add(l);
				}
			}
		}
		return list;
	}
}
