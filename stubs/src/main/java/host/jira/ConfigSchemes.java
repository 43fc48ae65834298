// The host's issue type, issue type screen and field configuration schemes (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldConfigurationScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.project.Project;

/**
 * The schemes that configure a project's issue types, screens and fields, each project with at most one
 * of a kind. The global "Default Issue Type Scheme" (every issue type) serves the projects no issue type
 * scheme names; the "Default Issue Type Screen Scheme" is given to new projects; a project without a
 * field configuration scheme uses Jira's default field configuration.
 */
public class ConfigSchemes implements IssueTypeSchemeManager, FieldConfigSchemeManager, IssueTypeScreenSchemeManager, FieldLayoutManager {

	public static final String ISSUE_TYPE = "issue type";
	public static final String SCREEN = "issue type screen";
	public static final String FIELD_CONFIGURATION = "field configuration";
	/** Jira's standard sub-task issue type (see Constants). */
	static final String SUB_TASK = "5";

	/** A scheme of one of the kinds. */
	public final class Named implements FieldConfigScheme, IssueTypeScreenScheme, FieldConfigurationScheme, FieldLayoutScheme {
		private final Long id;
		private final String kind;
		private final String name;
		private final List<String> issueTypeIds;

		Named(Long id, String kind, String name, List<String> issueTypeIds) {
			this.id = id;
			this.kind = kind;
			this.name = name;
			this.issueTypeIds = issueTypeIds;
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
		public boolean isGlobal() {
			return this == defaultIssueTypeScheme;
		}

		@Override
		public List<Project> getAssociatedProjectObjects() {
			List<Project> list = new ArrayList<Project>();
			synchronized (ConfigSchemes.this) {
				for (Map.Entry<Long, Named> e : associations.get(kind).entrySet()) {
					if (e.getValue() == this) {
						list.add(ComponentAccessor.getProjectManager().getProjectObj(e.getKey()));
					}
				}
			}
			return list;
		}

		/** The issue type field, which the stand-in has no object for. */
		@Override
		public ConfigurableField getField() {
			return null;
		}

		/**
		 * The "Default Issue Type Screen Scheme" gives every issue type (issue type id null) the "Default Screen
		 * Scheme", whose one item, for no operation, gives the "Default Screen"; other schemes map no issue type.
		 */
		@Override
		public Collection<IssueTypeScreenSchemeEntity> getEntities() {
			List<IssueTypeScreenSchemeEntity> list = new ArrayList<IssueTypeScreenSchemeEntity>();
			if (this == defaultScreenScheme) {
				final FieldScreen screen = ((Screens) ComponentAccessor.getFieldScreenManager()).getDefaultScreen();
				final FieldScreenSchemeItem item = new FieldScreenSchemeItem() {
					@Override
					public ScreenableIssueOperation getIssueOperation() {
						return null;
					}

					@Override
					public FieldScreen getFieldScreen() {
						return screen;
					}
				};
				list.add(new IssueTypeScreenSchemeEntity() {
					@Override
					public String getIssueTypeId() {
						return null;
					}

					@Override
					public FieldScreenScheme getFieldScreenScheme() {
						return () -> Arrays.asList(item);
					}
				});
			}
			return list;
		}
	}

	private final Map<Long, Named> schemes = new LinkedHashMap<Long, Named>();
	private final Map<String, Map<Long, Named>> associations = new HashMap<String, Map<Long, Named>>();
	private final Named defaultIssueTypeScheme;
	private final Named defaultScreenScheme;
	private long nextId = 10000;

	public ConfigSchemes() {
		for (String kind : new String[] { ISSUE_TYPE, SCREEN, FIELD_CONFIGURATION }) {
			associations.put(kind, new HashMap<Long, Named>());
		}
		defaultIssueTypeScheme = addScheme(ISSUE_TYPE, "Default Issue Type Scheme", "1", "2", "3", "4", SUB_TASK);
		defaultScreenScheme = addScheme(SCREEN, "Default Issue Type Screen Scheme");
	}

	/** Adds a scheme of a kind; an issue type scheme with its issue types' ids. */
	public synchronized Named addScheme(String kind, String name, String... issueTypeIds) {
		Named s = new Named(nextId++, kind, name, Arrays.asList(issueTypeIds));
		schemes.put(s.getId(), s);
		return s;
	}

	private synchronized List<Named> schemes(String kind) {
		List<Named> list = new ArrayList<Named>();
		for (Named s : schemes.values()) {
			if (s.kind.equals(kind)) {
				list.add(s);
			}
		}
		return list;
	}

	// IssueTypeSchemeManager and FieldConfigSchemeManager: the issue type schemes are the field configuration
	// schemes of the issue type field, given to projects by their contexts.

	@Override
	public List<FieldConfigScheme> getAllSchemes() {
		return new ArrayList<FieldConfigScheme>(schemes(ISSUE_TYPE));
	}

	@Override
	public synchronized FieldConfigScheme getConfigScheme(Project project) {
		Named s = associations.get(ISSUE_TYPE).get(project.getId());
		return s != null ? s : defaultIssueTypeScheme;
	}

	@Override
	public Collection<IssueType> getIssueTypesForProject(Project project) {
		return issueTypes(project, false);
	}

	@Override
	public Collection<IssueType> getSubTaskIssueTypesForProject(Project project) {
		return issueTypes(project, true);
	}

	private List<IssueType> issueTypes(Project project, boolean subTasks) {
		List<IssueType> list = new ArrayList<IssueType>();
		for (String id : ((Named) getConfigScheme(project)).issueTypeIds) {
			if (SUB_TASK.equals(id) == subTasks) {
				list.add(ComponentAccessor.getConstantsManager().getIssueTypeObject(id));
			}
		}
		return list;
	}

	@Override
	public synchronized FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts,
			ConfigurableField field) {
		Map<Long, Named> projects = associations.get(ISSUE_TYPE);
		projects.values().removeIf(s -> s == scheme);
		for (JiraContextNode c : contexts) {
			if (c instanceof ProjectContext) {
				projects.put(((ProjectContext) c).getProjectId(), (Named) scheme);
			}
		}
		return scheme;
	}

	// IssueTypeScreenSchemeManager

	@Override
	public Collection<IssueTypeScreenScheme> getIssueTypeScreenSchemes() {
		return new ArrayList<IssueTypeScreenScheme>(schemes(SCREEN));
	}

	@Override
	public synchronized IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
		return associations.get(SCREEN).get(project.getId());
	}

	@Override
	public synchronized void addSchemeAssociation(Project project, IssueTypeScreenScheme issueTypeScreenScheme) {
		associations.get(SCREEN).put(project.getId(), (Named) issueTypeScreenScheme);
	}

	@Override
	public synchronized void removeSchemeAssociation(Project project, IssueTypeScreenScheme issueTypeScreenScheme) {
		associations.get(SCREEN).remove(project.getId(), issueTypeScreenScheme);
	}

	@Override
	public void associateWithDefaultScheme(Project project) {
		addSchemeAssociation(project, defaultScreenScheme);
	}

	// FieldLayoutManager

	@Override
	public synchronized FieldConfigurationScheme getFieldConfigurationScheme(Project project) {
		return associations.get(FIELD_CONFIGURATION).get(project.getId());
	}

	@Override
	public List<FieldLayoutScheme> getFieldLayoutSchemes() {
		return new ArrayList<FieldLayoutScheme>(schemes(FIELD_CONFIGURATION));
	}

	@Override
	public synchronized void addSchemeAssociation(Project project, Long fieldConfigurationSchemeId) {
		associations.get(FIELD_CONFIGURATION).put(project.getId(), schemes.get(fieldConfigurationSchemeId));
	}

	@Override
	public synchronized void removeSchemeAssociation(Project project, Long fieldConfigurationSchemeId) {
		associations.get(FIELD_CONFIGURATION).remove(project.getId(), schemes.get(fieldConfigurationSchemeId));
	}

	/** Jira's default field configuration, the one every project and issue type has here: every field, none hidden. */
	@Override
	public FieldLayout getFieldLayout(Project project, String issueTypeId) {
		final List<FieldLayoutItem> items = new ArrayList<FieldLayoutItem>();
		for (final OrderableField f : ((CustomFields) ComponentAccessor.getFieldManager()).getOrderableFields()) {
			items.add(new FieldLayoutItem() {
				@Override
				public OrderableField getOrderableField() {
					return f;
				}

				@Override
				public boolean isHidden() {
					return false;
				}
			});
		}
		return () -> items;
	}

	/** Nothing to reload: the stand-in keeps no field caches. */
	@Override
	public void refresh() {
	}
}
