// The host's projects (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.project.AssigneeTypes;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection.Reason;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * The projects of the host with their keys, names, leads, default assignee types, avatars, components and
 * categories; their update by an administrator (ProjectService).
 */
public class Projects implements ProjectManager, ProjectService, AvatarManager {

	/** Jira's default project avatar. */
	static final Long DEFAULT_PROJECT_AVATAR = 10011L;

	/** A project as the host stores it. */
	public static class ProjectImpl implements Project {
		private final Long id;
		private final String key;
		private String name;
		private String description;
		private String url;
		private String lead;
		private Long assigneeType;
		private Long avatarId;
		private ProjectCategory category;

		ProjectImpl(Long id, String key, String name, String description, String lead, String url, Long assigneeType) {
			this.id = id;
			this.key = key;
			this.name = name;
			this.description = description;
			this.lead = lead;
			this.url = url;
			this.assigneeType = assigneeType;
		}

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public String getLeadUserKey() {
			return lead;
		}

		@Override
		public ApplicationUser getProjectLead() {
			return ComponentAccessor.getUserManager().getUserByKey(lead);
		}

		@Override
		public Long getAssigneeType() {
			return assigneeType;
		}

		@Override
		public Avatar getAvatar() {
			final Long avatar = avatarId;
			return avatar == null ? null : () -> avatar;
		}

		@Override
		public ProjectCategory getProjectCategoryObject() {
			return category;
		}

		@Override
		public Collection<ProjectComponent> getProjectComponents() {
			return ((Components) ComponentAccessor.getProjectComponentManager()).getProjectComponents(id);
		}

		@Override
		public GenericValue getGenericValue() {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", id);
			fields.put("key", key);
			fields.put("name", name);
			fields.put("description", description);
			fields.put("lead", lead);
			fields.put("url", url);
			fields.put("assigneetype", assigneeType);
			return new GenericValue(null, "Project", fields);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Project && id.equals(((Project) o).getId());
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return key;
		}
	}

	private final Map<Long, ProjectImpl> projects = new LinkedHashMap<Long, ProjectImpl>();
	private final Map<String, ProjectCategory> categories = new LinkedHashMap<String, ProjectCategory>();
	private long nextId = 10000;
	private long nextCategoryId = 10000;

	@Override
	public synchronized Project createProject(String name, String key, String description, String lead, String url, Long assigneeType,
			Long avatarId) {
		if (getProjectObjByKeyIgnoreCase(key) != null) {
			throw new DataAccessException("A project with the key " + key + " exists already");
		}
		ApplicationUser leadUser = ComponentAccessor.getUserManager().getUserByName(lead);
		ProjectImpl p = new ProjectImpl(nextId++, key, name, description, leadUser != null ? leadUser.getKey() : lead, url,
				assigneeType != null ? assigneeType : AssigneeTypes.UNASSIGNED);
		p.avatarId = avatarId;
		projects.put(p.getId(), p);
		return p;
	}

	@Override
	public synchronized List<Project> getProjectObjects() {
		return new ArrayList<Project>(projects.values());
	}

	@Override
	public synchronized Project getProjectObj(Long id) {
		return projects.get(id);
	}

	@Override
	public synchronized Project getProjectObjByKey(String projectKey) {
		for (Project p : projects.values()) {
			if (p.getKey().equals(projectKey)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public synchronized Project getProjectObjByKeyIgnoreCase(String projectKey) {
		for (Project p : projects.values()) {
			if (p.getKey().equalsIgnoreCase(projectKey)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public synchronized Project getProjectObjByName(String projectName) {
		for (Project p : projects.values()) {
			if (p.getName().equalsIgnoreCase(projectName)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public User getDefaultAssignee(Project project, Collection<ProjectComponent> components) {
		if (project.getAssigneeType() != null && project.getAssigneeType() == AssigneeTypes.PROJECT_LEAD && project.getProjectLead() != null) {
			return project.getProjectLead().getDirectoryUser();
		}
		return null;
	}

	/** Adds a category, or gives the one of that name. */
	public synchronized ProjectCategory addCategory(final String name) {
		if (!categories.containsKey(name.toLowerCase())) {
			final Long id = nextCategoryId++;
			categories.put(name.toLowerCase(), new ProjectCategory() {
				@Override
				public Long getId() {
					return id;
				}

				@Override
				public String getName() {
					return name;
				}
			});
		}
		return categories.get(name.toLowerCase());
	}

	@Override
	public synchronized ProjectCategory getProjectCategoryObjectByNameIgnoreCase(String projectCategoryName) {
		return projectCategoryName == null ? null : categories.get(projectCategoryName.toLowerCase());
	}

	@Override
	public synchronized void setProjectCategory(Project project, ProjectCategory category) {
		projects.get(project.getId()).category = category;
	}

	@Override
	public synchronized ProjectCategory getProjectCategoryObject(Long id) {
		for (ProjectCategory c : categories.values()) {
			if (c.getId().equals(id)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public synchronized ProjectCategory getProjectCategoryForProject(Project project) {
		return project == null ? null : projects.get(project.getId()).category;
	}

	@Override
	public synchronized Collection<ProjectCategory> getAllProjectCategories() {
		return new ArrayList<ProjectCategory>(categories.values());
	}

	@Override
	public synchronized Collection<Project> getProjectObjectsFromProjectCategory(Long projectCategoryId) {
		List<Project> list = new ArrayList<Project>();
		for (ProjectImpl p : projects.values()) {
			if (p.category != null && p.category.getId().equals(projectCategoryId)) {
				list.add(p);
			}
		}
		return list;
	}

	@Override
	public Long getDefaultAvatarId(Avatar.Type ofType) {
		return DEFAULT_PROJECT_AVATAR;
	}

	// ProjectService: an update is checked, then made, as Jira does; only administrators may make it.

	/** A checked update with the values it sets. */
	static final class Update extends UpdateProjectValidationResult {
		private final String key;
		private final String name;
		private final String description;
		private final String lead;
		private final String url;
		private final Long assigneeType;
		private final Long avatarId;

		Update(SimpleErrorCollection errors, String key, String name, String description, String lead, String url, Long assigneeType,
				Long avatarId) {
			super(errors);
			this.key = key;
			this.name = name;
			this.description = description;
			this.lead = lead;
			this.url = url;
			this.assigneeType = assigneeType;
			this.avatarId = avatarId;
		}
	}

	@Override
	public synchronized UpdateProjectValidationResult validateUpdateProject(User user, String name, String key, String description,
			String lead, String url, Long assigneeType, Long avatarId) {
		SimpleErrorCollection errors = new SimpleErrorCollection();
		ApplicationUser leadUser = ComponentAccessor.getUserManager().getUserByName(lead);
		Project named = name == null ? null : getProjectObjByName(name);
		if (user == null || !ComponentAccessor.getPermissionManager().hasPermission(Permissions.ADMINISTER,
				ComponentAccessor.getUserManager().getUserByName(user.getName()))) {
			errors.addErrorMessage("You must have global administrator rights in order to modify projects.");
			errors.getReasons().add(Reason.FORBIDDEN);
		} else if (getProjectObjByKey(key) == null) {
			errors.addErrorMessage("No project could be found with key '" + key + "'.");
			errors.getReasons().add(Reason.NOT_FOUND);
		} else {
			if (name == null || (named != null && !named.getKey().equals(key))) {
				errors.addError("projectName", "You must specify a unique project name.");
			}
			if (leadUser == null) {
				errors.addError("projectLead", "The user you have specified as project lead does not exist.");
			}
			if (errors.hasAnyErrors()) {
				errors.getReasons().add(Reason.VALIDATION_FAILED);
			}
		}
		return new Update(errors, key, name, description, leadUser == null ? null : leadUser.getKey(), url, assigneeType, avatarId);
	}

	@Override
	public synchronized Project updateProject(UpdateProjectValidationResult result) {
		Update u = (Update) result;
		ProjectImpl p = (ProjectImpl) getProjectObjByKey(u.key);
		p.name = u.name;
		p.description = u.description;
		p.lead = u.lead;
		p.url = u.url;
		p.assigneeType = u.assigneeType;
		p.avatarId = u.avatarId;
		return p;
	}
}
