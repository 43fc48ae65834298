// The host's custom fields, their types and options, and the field manager (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The custom fields: Jira's standard custom field types and the calculated types of the Jira toolkit, fields
 * created in a context (global or some projects, all or some issue types), one field configuration each with
 * its options (with child options for cascading selects); and the field manager, which finds the standard
 * fields and the custom fields by id.
 */
public class CustomFields implements CustomFieldManager, OptionsManager, FieldManager {

	private static final String STANDARD = "com.atlassian.jira.plugin.system.customfieldtypes:";
	private static final String TOOLKIT = "com.atlassian.jira.toolkit:";

	/** The types: key, name, and the kind of value the field holds. */
	private static final String[][] TYPES = { { STANDARD + "textfield", "Text Field (single line)", "text" },
			{ STANDARD + "textarea", "Text Field (multi-line)", "text" }, { STANDARD + "url", "URL Field", "text" },
			{ STANDARD + "float", "Number Field", "number" }, { STANDARD + "datepicker", "Date Picker", "date" },
			{ STANDARD + "datetime", "Date Time Picker", "date" }, { STANDARD + "select", "Select List (single choice)", "select" },
			{ STANDARD + "radiobuttons", "Radio Buttons", "select" }, { STANDARD + "multiselect", "Select List (multiple choices)", "multi" },
			{ STANDARD + "multicheckboxes", "Checkboxes", "multi" }, { STANDARD + "cascadingselect", "Select List (cascading)", "cascade" },
			{ STANDARD + "userpicker", "User Picker (single user)", "user" }, { STANDARD + "multiuserpicker", "User Picker (multiple users)", "users" },
			{ STANDARD + "grouppicker", "Group Picker (single group)", "group" },
			{ STANDARD + "multigrouppicker", "Group Picker (multiple groups)", "groups" }, { STANDARD + "labels", "Labels", "labels" },
			{ STANDARD + "version", "Version Picker (single version)", "versions" },
			{ STANDARD + "multiversion", "Version Picker (multiple versions)", "versions" },
			{ STANDARD + "project", "Project Picker (single project)", "project" },
			{ TOOLKIT + "participants", "Participants of an issue", "participants" },
			{ TOOLKIT + "lastusercommented", "Last commented by a User Flag", "lastusercommented" },
			{ TOOLKIT + "dayslastcommented", "Days since last comment", "dayslastcommented" },
			{ TOOLKIT + "message", "Message Custom Field (for edit)", "message" },
			{ TOOLKIT + "viewmessage", "Message Custom Field (for view)", "message" },
			{ TOOLKIT + "velocitymessage", "Velocity processed Message Custom Field (for edit)", "message" },
			{ TOOLKIT + "velocityviewmessage", "Velocity processed Message Custom Field (for view)", "message" },
			{ TOOLKIT + "userproperty", "User Property Field", "userproperty" },
			{ TOOLKIT + "lastupdaterorcommenter", "Last updater or commenter", "lastupdaterorcommenter" },
			{ TOOLKIT + "attachments", "Number of attachments", "attachments" }, { TOOLKIT + "comments", "Number of comments", "comments" },
			{ TOOLKIT + "reporterdomain", "Domain of Reporter", "reporterdomain" },
			{ TOOLKIT + "assigneedomain", "Domain of Assignee", "assigneedomain" },
			{ TOOLKIT + "resolveddate", "Resolved Date", "resolveddate" } };

	/** The fields Jira has beside the custom fields, by id with their names. */
	private static final String[][] STANDARD_FIELDS = { { "summary", "Summary" }, { "description", "Description" },
			{ "environment", "Environment" }, { "issuetype", "Issue Type" }, { "project", "Project" }, { "priority", "Priority" },
			{ "assignee", "Assignee" }, { "reporter", "Reporter" }, { "duedate", "Due Date" }, { "components", "Component/s" },
			{ "versions", "Affects Version/s" }, { "fixVersions", "Fix Version/s" }, { "labels", "Labels" }, { "security", "Security Level" },
			{ "resolution", "Resolution" }, { "timetracking", "Time Tracking" }, { "attachment", "Attachment" }, { "comment", "Comment" },
			{ "worklog", "Log Work" }, { "issuelinks", "Linked Issues" } };

	/** An option of a field's configuration; its text is its value. */
	public static class OptionImpl implements Option {
		private final Long id;
		private final String value;
		private final List<Option> children = new ArrayList<Option>();

		OptionImpl(Long id, String value) {
			this.id = id;
			this.value = value;
		}

		public Long getOptionId() {
			return id;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public List<Option> getChildOptions() {
			return children;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/** The one configuration of a field: its options. */
	private static class Config implements FieldConfig {
		final List<Option> options = new ArrayList<Option>();
	}

	/** A custom field with its context: projects (none: all) and issue types (none: all). */
	public class CustomFieldImpl implements CustomField {
		private final String id;
		private final String name;
		private final String description;
		private final CustomFieldType<?, ?> type;
		private final Set<Long> projects = new LinkedHashSet<Long>();
		private final Set<String> issueTypes = new LinkedHashSet<String>();
		private final Config config = new Config();

		CustomFieldImpl(String id, String name, String description, CustomFieldType<?, ?> type) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.type = type;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public CustomFieldType getCustomFieldType() {
			return type;
		}

		@Override
		public FieldConfig getRelevantConfig(IssueContext issueContext) {
			Project p = issueContext.getProjectId() == null ? null : ComponentAccessor.getProjectManager().getProjectObj(issueContext.getProjectId());
			return isInScope(p, Collections.singletonList(issueContext.getIssueTypeId())) ? config : null;
		}

		@Override
		public boolean isInScope(Project project, List<String> issueTypeIds) {
			boolean inProject = projects.isEmpty() || (project != null && projects.contains(project.getId()));
			boolean ofType = issueTypes.isEmpty() || issueTypeIds == null || issueTypeIds.isEmpty() || !Collections.disjoint(issueTypes, issueTypeIds);
			return inProject && ofType;
		}

		@Override
		public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
			fieldValuesHolder.put(id, issue.getCustomFieldValue(this));
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public boolean isAllProjects() {
			return projects.isEmpty();
		}

		@Override
		public List<Project> getAssociatedProjectObjects() {
			List<Project> list = new ArrayList<Project>();
			for (Long p : projects) {
				list.add(ComponentAccessor.getProjectManager().getProjectObj(p));
			}
			return list;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A standard field. */
	private static class StandardField implements OrderableField {
		private final String id;
		private final String name;

		StandardField(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		/** Puts the issue's value of the field, as the issue holds it. */
		@Override
		public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
			String column = id.equals("issuetype") ? "type" : id.equals("timetracking") ? "timeestimate" : id;
			// Only a HostIssue has its values put into the holder; for any other Issue the holder
			// is left unchanged, whereas Jira's system fields read their value from any Issue
			// through its getters.
			if (issue instanceof HostIssue) {
				fieldValuesHolder.put(id, ((HostIssue) issue).get(column));
			}
		}

		/** Jira holds one object a field: two of the same id are equal. */
		@Override
		public boolean equals(Object o) {
			return o instanceof StandardField && ((StandardField) o).id.equals(id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	private final Map<String, CustomFieldType<?, ?>> types = new LinkedHashMap<String, CustomFieldType<?, ?>>();
	private final Map<String, CustomFieldImpl> fields = new LinkedHashMap<String, CustomFieldImpl>();
	private long nextId = 10000;
	private long nextOptionId = 10000;

	public CustomFields() {
		for (String[] t : TYPES) {
			types.put(t[0], type(t[0], t[1], t[2]));
		}
	}

	private CustomFieldType<?, ?> type(final String key, final String name, final String kind) {
		if (kind.equals("select")) {
			return new SelectCFType() {
				public String getKey() {
					return key;
				}

				public String getName() {
					return name;
				}

				public Option getValueFromIssue(CustomField field, Issue issue) {
					return (Option) issue.getCustomFieldValue(field);
				}

				public Option getSingularObjectFromString(String string) {
					return option(string);
				}
			};
		} else if (kind.equals("multi")) {
			return new MultiSelectCFType() {
				public String getKey() {
					return key;
				}

				public String getName() {
					return name;
				}

				@SuppressWarnings("unchecked")
				public Collection<Option> getValueFromIssue(CustomField field, Issue issue) {
					return (Collection<Option>) issue.getCustomFieldValue(field);
				}

				public Option getSingularObjectFromString(String string) {
					return option(string);
				}
			};
		} else if (kind.equals("cascade")) {
			return new CascadingSelectCFType() {
				public String getKey() {
					return key;
				}

				public String getName() {
					return name;
				}

				@SuppressWarnings("unchecked")
				public Map<String, Option> getValueFromIssue(CustomField field, Issue issue) {
					return (Map<String, Option>) issue.getCustomFieldValue(field);
				}

				public Option getSingularObjectFromString(String string) {
					return option(string);
				}
			};
		} else if (key.startsWith(TOOLKIT)) {
			return new CalculatedCFType<Object, Object>() {
				public String getKey() {
					return key;
				}

				public String getName() {
					return name;
				}

				public Object getValueFromIssue(CustomField field, Issue issue) {
					return calculate(kind, (CustomFieldImpl) field, issue);
				}

				public Object getSingularObjectFromString(String string) {
					return null;
				}
			};
		}
		return new CustomFieldType<Object, Object>() {
			public String getKey() {
				return key;
			}

			public String getName() {
				return name;
			}

			public Object getValueFromIssue(CustomField field, Issue issue) {
				return issue.getCustomFieldValue(field);
			}

			public Object getSingularObjectFromString(String string) {
				return singular(kind, string);
			}
		};
	}

	/** A single value of the kind from its text, as the type reads it from a form or an import. */
	private static Object singular(String kind, String s) {
		try {
			if (kind.equals("number")) {
				return Double.valueOf(s);
			} else if (kind.equals("date")) {
				return new Timestamp(new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s).getTime());
			} else if (kind.startsWith("user")) {
				return ComponentAccessor.getUserManager().getUserByName(s);
			} else if (kind.startsWith("group")) {
				return ComponentAccessor.getGroupManager().getGroup(s);
			} else if (kind.equals("labels")) {
				return new Label(s);
			} else if (kind.equals("versions")) {
				return ComponentAccessor.getVersionManager().getVersion(Long.valueOf(s));
			} else if (kind.equals("project")) {
				return ComponentAccessor.getProjectManager().getProjectObj(Long.valueOf(s)).getGenericValue();
			}
			return s;
		} catch (NumberFormatException e) {
			throw new FieldValidationException("Not a number: " + s);
		} catch (ParseException e) {
			throw new FieldValidationException("Not a date (yyyy-MM-dd [HH:mm]): " + s);
		}
	}

	/** The value of a calculated field of the toolkit, worked out from the issue. */
	private static Object calculate(String kind, CustomFieldImpl field, Issue issue) {
		List<Comment> comments = issue.getId() == null ? new ArrayList<Comment>() : ComponentAccessor.getCommentManager().getComments(issue);
		Comment last = comments.isEmpty() ? null : comments.get(comments.size() - 1);
		if (kind.equals("participants")) {
			Set<ApplicationUser> users = new LinkedHashSet<ApplicationUser>();
			for (String key : new String[] { issue.getReporterId(), issue.getAssigneeId() }) {
				if (key != null && ComponentAccessor.getUserManager().getUserByKey(key) != null) {
					users.add(ComponentAccessor.getUserManager().getUserByKey(key));
				}
			}
			for (Comment c : comments) {
				if (c.getAuthorApplicationUser() != null) {
					users.add(c.getAuthorApplicationUser());
				}
			}
			return new ArrayList<ApplicationUser>(users);
		} else if (kind.equals("lastusercommented")) {
			return last != null && last.getAuthorApplicationUser() != null ? last.getAuthorApplicationUser().getKey() : null;
		} else if (kind.equals("dayslastcommented")) {
			return last != null ? (System.currentTimeMillis() - last.getCreated().getTime()) / 1000 : null;
		} else if (kind.equals("message")) {
			return field.getDescription();
		} else if (kind.equals("userproperty")) {
			ApplicationUser reporter = issue.getReporterId() == null ? null : ComponentAccessor.getUserManager().getUserByKey(issue.getReporterId());
			return reporter == null || field.getDescription() == null ? null
					: ComponentAccessor.getUserPropertyManager().getPropertySet(reporter).getString(field.getDescription());
		} else if (kind.equals("lastupdaterorcommenter")) {
			String who = null;
			Date when = null;
			for (ChangeHistoryItem i : issue.getId() == null ? new ArrayList<ChangeHistoryItem>()
					: ComponentAccessor.getChangeHistoryManager().getAllChangeItems(issue)) {
				who = i.getUserKey();
				when = i.getCreated();
			}
			if (last != null && (when == null || !last.getCreated().before(when)) && last.getAuthorApplicationUser() != null) {
				who = last.getAuthorApplicationUser().getKey();
			}
			return who != null ? ComponentAccessor.getUserManager().getUserByKey(who) : null;
		} else if (kind.equals("attachments")) {
			return issue.getId() == null ? 0L : (long) issue.getAttachments().size();
		} else if (kind.equals("comments")) {
			return (long) comments.size();
		} else if (kind.endsWith("domain")) {
			String key = kind.startsWith("reporter") ? issue.getReporterId() : issue.getAssigneeId();
			ApplicationUser u = key == null ? null : ComponentAccessor.getUserManager().getUserByKey(key);
			String mail = u != null ? u.getEmailAddress() : null;
			return mail != null && mail.contains("@") ? mail.substring(mail.indexOf('@') + 1) : null;
		}
		return issue.getResolutionDate();
	}

	/** The option of the given id, in any field. */
	private synchronized Option option(String id) {
		for (CustomFieldImpl f : fields.values()) {
			for (Option o : f.config.options) {
				for (Option c : o.getChildOptions()) {
					if (String.valueOf(((OptionImpl) c).id).equals(id)) {
						return c;
					}
				}
				if (String.valueOf(((OptionImpl) o).id).equals(id)) {
					return o;
				}
			}
		}
		throw new FieldValidationException("No option with id " + id);
	}

	/** Adds an option to the field's configuration: at the top, or under the option of the given value (cascading selects). */
	public synchronized Option addOption(CustomField field, String value, String parentValue) {
		List<Option> list = ((CustomFieldImpl) field).config.options;
		if (parentValue != null) {
			for (Option o : list) {
				if (o.getValue().equals(parentValue)) {
					list = o.getChildOptions();
				}
			}
		}
		Option o = new OptionImpl(nextOptionId++, value);
		list.add(o);
		return o;
	}

	// CustomFieldManager

	@Override
	public synchronized CustomField getCustomFieldObject(Long id) {
		return fields.get("customfield_" + id);
	}

	@Override
	public synchronized CustomField getCustomFieldObject(String id) {
		return fields.get(id);
	}

	@Override
	public synchronized CustomField getCustomFieldObjectByName(String customFieldName) {
		for (CustomFieldImpl f : fields.values()) {
			if (f.name.equals(customFieldName)) {
				return f;
			}
		}
		return null;
	}

	@Override
	public synchronized List<CustomField> getCustomFieldObjects() {
		return new ArrayList<CustomField>(fields.values());
	}

	/** The fields in the context of the issue's project and type. */
	@Override
	public synchronized List<CustomField> getCustomFieldObjects(Issue issue) {
		List<CustomField> l = new ArrayList<CustomField>();
		List<String> type = Collections.singletonList(issue.getIssueTypeObject() != null ? issue.getIssueTypeObject().getId() : null);
		for (CustomFieldImpl f : fields.values()) {
			if (f.isInScope(issue.getProjectObject(), type)) {
				l.add(f);
			}
		}
		return l;
	}

	@Override
	public List<CustomFieldType<?, ?>> getCustomFieldTypes() {
		return new ArrayList<CustomFieldType<?, ?>>(types.values());
	}

	@Override
	public CustomFieldType<?, ?> getCustomFieldType(String key) {
		return types.get(key);
	}

	/** The stand-in's search reads the fields' values itself: it has no searchers. */
	@Override
	public CustomFieldSearcher getCustomFieldSearcher(String key) {
		return null;
	}

	@Override
	public List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType) {
		// The type is ignored and the list is always empty, unlike Jira, which returns the
		// searchers that can search fields of the given type.
		return new ArrayList<CustomFieldSearcher>();
	}

	/**
	 * A new field in the contexts (the global one, or projects) for the issue types (a null entry: all of them).
	 */
	@Override
	public synchronized CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
			CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts, List<GenericValue> issueTypes) {
		// The searcher argument is ignored, so no searcher is attached to the new field, whereas
		// Jira associates the given searcher with the field it creates.
		CustomFieldImpl f = new CustomFieldImpl("customfield_" + nextId++, fieldName, description, fieldType);
		for (JiraContextNode c : contexts) {
			if (c instanceof ProjectContext) {
				f.projects.add(((ProjectContext) c).getProjectId());
			} else if (c instanceof GlobalIssueContext) {
				f.projects.clear();
				break;
			}
		}
		for (GenericValue t : issueTypes) {
			if (t == null) {
				f.issueTypes.clear();
				break;
			}
			f.issueTypes.add(t.getString("id"));
		}
		fields.put(f.id, f);
		return f;
	}

	// OptionsManager

	@Override
	public synchronized List<Option> getOptions(FieldConfig fieldConfig) {
		return new ArrayList<Option>(((Config) fieldConfig).options);
	}

	// FieldManager

	@Override
	public synchronized Field getField(String id) {
		for (String[] f : STANDARD_FIELDS) {
			if (f[0].equals(id)) {
				return new StandardField(f[0], f[1]);
			}
		}
		return fields.get(id);
	}

	/** Every field an issue has: the standard fields, then the custom fields. */
	public synchronized List<OrderableField> getOrderableFields() {
		List<OrderableField> l = new ArrayList<OrderableField>();
		for (String[] f : STANDARD_FIELDS) {
			l.add(new StandardField(f[0], f[1]));
		}
		l.addAll(fields.values());
		return l;
	}

	@Override
	public boolean isCustomField(String id) {
		return id != null && id.startsWith("customfield_");
	}

	@Override
	public synchronized CustomField getCustomField(String id) {
		return fields.get(id);
	}

	/** The stand-in keeps no field caches: there is nothing to refresh. */
	@Override
	public void refresh() {
	}
}
