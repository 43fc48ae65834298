// The host's project components (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;

/**
 * The components of the projects: name (unique in its project, whatever its case), description, lead and
 * default assignee type.
 */
public class Components implements ProjectComponentManager {

	/** A component as the host stores it. */
	static final class Component implements ProjectComponent {
		private final Long id;
		private final Long projectId;
		private final String name;
		private final String description;
		private final String lead;
		private final long assigneeType;

		Component(Long id, Long projectId, String name, String description, String lead, long assigneeType) {
			this.id = id;
			this.projectId = projectId;
			this.name = name;
			this.description = description;
			this.lead = lead;
			this.assigneeType = assigneeType;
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
		public String getDescription() {
			return description;
		}

		@Override
		public String getLead() {
			return lead;
		}

		@Override
		public GenericValue getGenericValue() {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", id);
			fields.put("project", projectId);
			fields.put("name", name);
			fields.put("description", description);
			fields.put("lead", lead);
			fields.put("assigneetype", assigneeType);
			return new GenericValue(null, "Component", fields);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ProjectComponent && id.equals(((ProjectComponent) o).getId());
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

	/**
	 * The components are held only in this map in memory and are gone when the stub is discarded,
	 * unlike Jira, which stores them in its database.
	 */
	private final Map<Long, Component> components = new LinkedHashMap<Long, Component>();
	private long nextId = 10000;

	@Override
	public synchronized ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId) {
		if (name == null || findByComponentName(projectId, name) != null) {
			throw new IllegalArgumentException("New component name '" + name + "' is not unique!");
		}
		Component c = new Component(nextId++, projectId, name, description, lead, assigneeType);
		components.put(c.getId(), c);
		return c;
	}

	@Override
	public synchronized ProjectComponent findByComponentName(Long projectId, String componentName) {
		for (Component c : components.values()) {
			if (c.projectId.equals(projectId) && c.name.equalsIgnoreCase(componentName)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public synchronized Collection<ProjectComponent> getComponents(Collection<Long> ids) throws EntityNotFoundException {
		List<ProjectComponent> list = new ArrayList<ProjectComponent>();
		for (Long id : ids) {
			if (!components.containsKey(id)) {
				throw new EntityNotFoundException("The component with id '" + id + "' does not exist.");
			}
			list.add(components.get(id));
		}
		return list;
	}

	/** The components of a project, in the order of their creation. */
	public synchronized List<ProjectComponent> getProjectComponents(Long projectId) {
		List<ProjectComponent> list = new ArrayList<ProjectComponent>();
		for (Component c : components.values()) {
			if (c.projectId.equals(projectId)) {
				list.add(c);
			}
		}
		return list;
	}
}
