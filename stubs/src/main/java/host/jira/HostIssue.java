// An issue as the host holds it (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

/**
 * An issue: its values by the column names of Jira's issue row ("summary", "assignee", "type", "timeestimate"...)
 * and by field id for what Jira keeps beside the row ("components", "versions", "fixVersions", "labels",
 * "customfield_N"). Each object is a copy: the issue manager gives a new one on each read and stores the row of
 * the one it is given, with the other fields only when they were set on it, as Jira's issue objects behave.
 * Setters record the change in {@link #getModifiedFields()}.
 */
public class HostIssue implements MutableIssue {

	/** The fields of the issue row, copied as a whole when the issue is stored. */
	static final List<String> ROW = Arrays.asList("id", "key", "number", "project", "type", "summary", "description", "environment",
			"assignee", "reporter", "creator", "priority", "resolution", "status", "duedate", "created", "updated", "resolutiondate",
			"timeoriginalestimate", "timeestimate", "timespent", "security", "votes", "watches", "workflowId", "parentId");

	final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<String, ModifiedValue> modified = new HashMap<String, ModifiedValue>();
	private final Map<String, Object> external = new HashMap<String, Object>();

	HostIssue copy() {
		HostIssue c = new HostIssue();
		c.values.putAll(values);
		return c;
	}

	Object get(String field) {
		return values.get(field);
	}

	void set(String field, Object value) {
		ModifiedValue before = modified.get(field);
		modified.put(field, new ModifiedValue(before != null ? before.getOldValue() : values.get(field), value));
		values.put(field, value);
	}

	private static Issues issues() {
		return (Issues) ComponentAccessor.getIssueManager();
	}

	private static User user(Object key) {
		ApplicationUser u = key == null ? null : ComponentAccessor.getUserManager().getUserByKey((String) key);
		return u != null ? u.getDirectoryUser() : null;
	}

	private static String keyOf(User user) {
		ApplicationUser u = user == null ? null : ComponentAccessor.getUserManager().getUserByName(user.getName());
		return u != null ? u.getKey() : null;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> list(String field) {
		Collection<T> c = (Collection<T>) values.get(field);
		return c != null ? new ArrayList<T>(c) : new ArrayList<T>();
	}

	@Override
	public Long getId() {
		return (Long) get("id");
	}

	@Override
	public String getKey() {
		return (String) get("key");
	}

	@Override
	public void setKey(String key) {
		set("key", key);
	}

	/** The number of the issue in its project, as in its key. */
	@Override
	public Long getNumber() {
		return (Long) get("number");
	}

	@Override
	public Long getProjectId() {
		return (Long) get("project");
	}

	@Override
	public Project getProjectObject() {
		return getProjectId() == null ? null : ComponentAccessor.getProjectManager().getProjectObj(getProjectId());
	}

	@Override
	public void setProjectObject(Project project) {
		set("project", project != null ? project.getId() : null);
	}

	@Override
	public void setProjectId(Long projectId) {
		set("project", projectId);
	}

	@Override
	public String getIssueTypeId() {
		return (String) get("type");
	}

	@Override
	public IssueType getIssueTypeObject() {
		return getIssueTypeId() == null ? null : ComponentAccessor.getConstantsManager().getIssueTypeObject(getIssueTypeId());
	}

	@Override
	public void setIssueTypeObject(IssueType issueType) {
		set("type", issueType != null ? issueType.getId() : null);
	}

	@Override
	public void setIssueTypeId(String issueTypeId) {
		set("type", issueTypeId);
	}

	@Override
	public String getSummary() {
		return (String) get("summary");
	}

	@Override
	public void setSummary(String summary) {
		set("summary", summary);
	}

	@Override
	public String getDescription() {
		return (String) get("description");
	}

	@Override
	public void setDescription(String description) {
		set("description", description);
	}

	@Override
	public String getEnvironment() {
		return (String) get("environment");
	}

	@Override
	public void setEnvironment(String environment) {
		set("environment", environment);
	}

	@Override
	public User getAssigneeUser() {
		return user(get("assignee"));
	}

	@Override
	public String getAssigneeId() {
		return (String) get("assignee");
	}

	@Override
	public void setAssignee(User user) {
		set("assignee", keyOf(user));
	}

	@Override
	public void setAssigneeId(String assigneeId) {
		set("assignee", assigneeId);
	}

	@Override
	public User getReporterUser() {
		return user(get("reporter"));
	}

	@Override
	public String getReporterId() {
		return (String) get("reporter");
	}

	@Override
	public void setReporter(User user) {
		set("reporter", keyOf(user));
	}

	@Override
	public void setReporterId(String reporterId) {
		set("reporter", reporterId);
	}

	/** The key of the user who created the issue. */
	@Override
	public String getCreatorId() {
		return (String) get("creator");
	}

	@Override
	public Collection<ProjectComponent> getComponentObjects() {
		return list("components");
	}

	@Override
	public void setComponentObjects(Collection<ProjectComponent> projectComponents) {
		set("components", projectComponents != null ? new ArrayList<ProjectComponent>(projectComponents) : null);
	}

	@Override
	public Collection<Version> getAffectedVersions() {
		return list("versions");
	}

	@Override
	public void setAffectedVersions(Collection<Version> versions) {
		set("versions", versions != null ? new ArrayList<Version>(versions) : null);
	}

	@Override
	public Collection<Version> getFixVersions() {
		return list("fixVersions");
	}

	@Override
	public void setFixVersions(Collection<Version> versions) {
		set("fixVersions", versions != null ? new ArrayList<Version>(versions) : null);
	}

	@Override
	public Timestamp getDueDate() {
		return (Timestamp) get("duedate");
	}

	@Override
	public void setDueDate(Timestamp dueDate) {
		set("duedate", dueDate);
	}

	@Override
	public Long getSecurityLevelId() {
		return (Long) get("security");
	}

	@Override
	public void setSecurityLevelId(Long securityLevelId) {
		set("security", securityLevelId);
	}

	@Override
	public Priority getPriorityObject() {
		return get("priority") == null ? null : ComponentAccessor.getConstantsManager().getPriorityObject((String) get("priority"));
	}

	@Override
	public void setPriorityObject(Priority priority) {
		set("priority", priority != null ? priority.getId() : null);
	}

	@Override
	public void setPriorityId(String priorityId) {
		set("priority", priorityId);
	}

	@Override
	public Resolution getResolutionObject() {
		for (Resolution r : ComponentAccessor.getConstantsManager().getResolutionObjects()) {
			if (r.getId().equals(get("resolution"))) {
				return r;
			}
		}
		return null;
	}

	/** As Jira does, setting a resolution sets the resolution date; clearing it clears the date. */
	@Override
	public void setResolutionObject(Resolution resolution) {
		setResolutionId(resolution != null ? resolution.getId() : null);
	}

	@Override
	public void setResolutionId(String resolutionId) {
		if (resolutionId == null || !resolutionId.equals(get("resolution"))) {
			set("resolutiondate", resolutionId == null ? null : new Timestamp(System.currentTimeMillis()));
		}
		set("resolution", resolutionId);
	}

	@Override
	public Status getStatusObject() {
		return get("status") == null ? null : ComponentAccessor.getConstantsManager().getStatusObject((String) get("status"));
	}

	@Override
	public void setStatusId(String statusId) {
		set("status", statusId);
	}

	@Override
	public Long getVotes() {
		return (Long) get("votes");
	}

	@Override
	public void setVotes(Long votes) {
		set("votes", votes);
	}

	@Override
	public Long getWatches() {
		return (Long) get("watches");
	}

	@Override
	public void setWatches(Long watches) {
		set("watches", watches);
	}

	@Override
	public Timestamp getCreated() {
		return (Timestamp) get("created");
	}

	@Override
	public void setCreated(Timestamp created) {
		set("created", created);
	}

	@Override
	public Timestamp getUpdated() {
		return (Timestamp) get("updated");
	}

	@Override
	public void setUpdated(Timestamp updated) {
		set("updated", updated);
	}

	@Override
	public Timestamp getResolutionDate() {
		return (Timestamp) get("resolutiondate");
	}

	@Override
	public void setResolutionDate(Timestamp resolutionDate) {
		set("resolutiondate", resolutionDate);
	}

	@Override
	public Long getWorkflowId() {
		return (Long) get("workflowId");
	}

	@Override
	public void setWorkflowId(Long workflowId) {
		set("workflowId", workflowId);
	}

	/** A calculated field's value is worked out from the issue; any other is the value held. */
	@SuppressWarnings("unchecked")
	@Override
	public Object getCustomFieldValue(CustomField customField) {
		if (customField.getCustomFieldType() instanceof CalculatedCFType) {
			return customField.getCustomFieldType().getValueFromIssue(customField, this);
		}
		return get(customField.getId());
	}

	@Override
	public void setCustomFieldValue(CustomField customField, Object value) {
		set(customField.getId(), value);
	}

	@Override
	public Long getOriginalEstimate() {
		return (Long) get("timeoriginalestimate");
	}

	@Override
	public void setOriginalEstimate(Long originalEstimate) {
		set("timeoriginalestimate", originalEstimate);
	}

	@Override
	public Long getEstimate() {
		return (Long) get("timeestimate");
	}

	@Override
	public void setEstimate(Long estimate) {
		set("timeestimate", estimate);
	}

	@Override
	public Long getTimeSpent() {
		return (Long) get("timespent");
	}

	@Override
	public void setTimeSpent(Long timeSpent) {
		set("timespent", timeSpent);
	}

	@Override
	public Object getExternalFieldValue(String name) {
		return external.get(name);
	}

	@Override
	public void setExternalFieldValue(String name, Object value) {
		// The change is not added to getModifiedFields() here, unlike Jira's issue objects, which
		// record a change of an external field among the modified fields.
		external.put(name, value);
	}

	@Override
	public void setExternalFieldValue(String name, Object oldValue, Object newValue) {
		// The old value is ignored and nothing is recorded as modified; Jira's issue objects
		// record the old and new values as a modified field.
		external.put(name, newValue);
	}

	@Override
	public boolean isSubTask() {
		return getParentId() != null;
	}

	@Override
	public Long getParentId() {
		return (Long) get("parentId");
	}

	@Override
	public void setParentId(Long parentId) {
		set("parentId", parentId);
	}

	@Override
	public Issue getParentObject() {
		return getParentId() == null ? null : issues().getIssueObject(getParentId());
	}

	@Override
	public void setParentObject(Issue parentIssue) {
		setParentId(parentIssue != null ? parentIssue.getId() : null);
	}

	@Override
	public boolean isCreated() {
		return getId() != null;
	}

	@Override
	public Collection<GenericValue> getSubTasks() {
		List<GenericValue> l = new ArrayList<GenericValue>();
		for (Issue i : getSubTaskObjects()) {
			l.add(i.getGenericValue());
		}
		return l;
	}

	@Override
	public Collection<Issue> getSubTaskObjects() {
		return issues().getSubTaskObjects(this);
	}

	@Override
	public boolean isEditable() {
		// Always true here; Jira answers from the workflow step of the issue's status, which can
		// forbid editing.
		return true;
	}

	@Override
	public Collection<Attachment> getAttachments() {
		return ComponentAccessor.getAttachmentManager().getAttachments(this);
	}

	@Override
	public Set<Label> getLabels() {
		return new LinkedHashSet<Label>(this.<Label>list("labels"));
	}

	@Override
	public void setLabels(Set<Label> labels) {
		set("labels", labels != null ? new ArrayList<Label>(labels) : null);
	}

	@Override
	public String getString(String fieldName) {
		Object v = get(fieldName);
		return v != null ? v.toString() : null;
	}

	@Override
	public Timestamp getTimestamp(String fieldName) {
		return (Timestamp) get(fieldName);
	}

	@Override
	public Long getLong(String fieldName) {
		return (Long) get(fieldName);
	}

	/**
	 * The issue row, null before the issue is created; storing it writes the row to the stored issue, as
	 * storing an issue's generic value does in Jira.
	 */
	@Override
	public GenericValue getGenericValue() {
		if (!isCreated()) {
			return null;
		}
		Map<String, Object> row = new HashMap<String, Object>();
		for (String f : ROW) {
			row.put(f, get(f));
		}
		return new GenericValue(null, "Issue", row) {
			@Override
			public void store() {
				HostIssue stored = copy();
				for (String f : ROW) {
					stored.values.put(f, get(f));
				}
				issues().store(stored);
			}
		};
	}

	/** Stores the issue without history or events, as Jira's issue objects do. */
	@Override
	public void store() {
		issues().store(this);
	}

	@Override
	public Map<String, ModifiedValue> getModifiedFields() {
		return modified;
	}

	@Override
	public void resetModifiedFields() {
		modified.clear();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Issue && getId() != null && getId().equals(((Issue) o).getId());
	}

	@Override
	public int hashCode() {
		return getId() != null ? getId().hashCode() : 0;
	}

	@Override
	public String toString() {
		return getKey();
	}
}
