// The host's issue security schemes and levels (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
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
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

/**
 * The issue security schemes, their levels and the projects that use them. A level may be given a group: then
 * only the group's members are in it; a level with no group holds every user. A project uses no scheme until one
 * is given to it, as in Jira.
 */
public class IssueSecurity implements IssueSecurityLevelManager, IssueSecuritySchemeManager {

	private static class Level implements IssueSecurityLevel {
		final Long id;
		final Long schemeId;
		final String name;
		final String group;

		Level(Long id, Long schemeId, String name, String group) {
			this.id = id;
			this.schemeId = schemeId;
			this.name = name;
			this.group = group;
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

	private final Map<Long, Scheme> schemes = new LinkedHashMap<Long, Scheme>();
	private final Map<Long, Level> levels = new LinkedHashMap<Long, Level>();
	private final Map<Long, Long> projectSchemes = new HashMap<Long, Long>();
	private long nextId = 10000;

	/** Adds a scheme with no levels. */
	public synchronized Scheme createScheme(String name) {
		Scheme s = new Scheme(nextId++, "IssueSecurityScheme", name);
		schemes.put(s.getId(), s);
		return s;
	}

	/** Adds a level to a scheme, for the members of the group or, with none, for every user. */
	public synchronized IssueSecurityLevel addLevel(Long schemeId, String name, String group) {
		Level l = new Level(nextId++, schemeId, name, group);
		levels.put(l.id, l);
		return l;
	}

	@Override
	public synchronized List<IssueSecurityLevel> getIssueSecurityLevels(long schemeId) {
		List<IssueSecurityLevel> l = new ArrayList<IssueSecurityLevel>();
		for (Level level : levels.values()) {
			if (level.schemeId == schemeId) {
				l.add(level);
			}
		}
		return l;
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
	public synchronized List<IssueSecurityLevel> getUsersSecurityLevels(Project project, User user) {
		List<IssueSecurityLevel> l = new ArrayList<IssueSecurityLevel>();
		Scheme scheme = getSchemeFor(project);
		for (IssueSecurityLevel level : scheme == null ? new ArrayList<IssueSecurityLevel>() : getIssueSecurityLevels(scheme.getId())) {
			String group = ((Level) level).group;
			if (group == null || (user != null && ComponentAccessor.getGroupManager().isUserInGroup(user, ComponentAccessor.getGroupManager().getGroup(group)))) {
				l.add(level);
			}
		}
		return l;
	}

	@Override
	public synchronized Scheme getSchemeFor(Project project) {
		return schemes.get(projectSchemes.get(project.getId()));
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

	/** Issue security has no default scheme: the project is left with none. */
	@Override
	public synchronized void addDefaultSchemeToProject(Project project) {
		projectSchemes.remove(project.getId());
	}

	@Override
	public synchronized void removeSchemesFromProject(Project project) {
		projectSchemes.remove(project.getId());
	}

	@Override
	public synchronized List<Project> getProjects(Scheme scheme) {
		List<Project> l = new ArrayList<Project>();
		for (Map.Entry<Long, Long> e : projectSchemes.entrySet()) {
			if (e.getValue().equals(scheme.getId())) {
				l.add(ComponentAccessor.getProjectManager().getProjectObj(e.getKey()));
			}
		}
		return l;
	}

	@Override
	public Scheme getDefaultSchemeObject() {
		return null;
	}
}
