/*
 * Wraps a Jira MutableIssue so a SIL script can read and write its fields as SILValue objects,
 * while the wrapper still acts as a MutableIssue for Jira code. Reads go through getFieldValue,
 * which fetches a value through a per-field getter/setter (IssueFieldGS) and caches it. Writes
 * through setFieldValue change only that cache, after expiring dependent fields and pushing a
 * derived value up to any parent field. Nothing reaches the underlying issue until
 * saveFieldsToIssue or store copies changed, non-dependent values back. The typed Issue getters
 * and setters are thin adapters that convert between Jira objects and SILValue through each
 * field's descriptor.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class SILIssue implements MutableIssue {
    private static final Log LOG = LogFactory.getLog(SILIssue.class);
    /**
     * The wrapped issue, never null after construction and the target of every save. Delegated
     * methods such as getString and getSubTasks read it directly, so they do not see values still
     * pending in fieldValues.
     */
    private MutableIssue issue;
    /**
     * Per-field cache keyed by standard field name or custom field id. It holds both values read
     * from the issue and writes not yet saved, and a null entry counts as not cached.
     */
    private Map<String, SILValue> fieldValues;
    /**
     * Cache of getter/setters, filled only for custom fields; getFieldGS looks up standard field
     * getter/setters anew on every call.
     */
    private Map<String, IssueFieldGS> fieldGS;

    public SILIssue(MutableIssue issue) {
        // A wrapper over no issue could not serve any field, so construction fails early with a
        // logged SILException.
        if (issue == null) {
            String msg = "Cannot create SILIssue with null issue";
            LOG.error(msg);
            throw new SILException(msg);
        }

        this.issue = issue;
        fieldValues = new HashMap<String, SILValue>();
        fieldGS = new HashMap<String, IssueFieldGS>();
    }

    public MutableIssue getIssue() {
        return issue;
    }

    /**
     * Returns the cached value when present, otherwise reads it through getFromIssue and caches
     * the result. A pending write therefore shadows the issue's stored value until the cache is
     * cleared.
     */
    public SILValue getFieldValue(String fieldName) {
        SILValue silValue = fieldValues.get(fieldName);
        if (silValue != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Field %s is already retrieved from issue %s and is currently %s", fieldName, issue.getKey(), silValue));
            }
            return silValue;
        }

        SILValue fromIssue = getFromIssue(fieldName);
        fieldValues.put(fieldName, fromIssue);
        return fromIssue;
    }

    public void setFieldValue(String fieldName, SILValue value) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Setting issue field %s to value %s", fieldName, value));
        }
        // Fields derived from this one are dropped from the cache first, so the next read of them
        // recomputes from the new value.
        expireChildrenOf(fieldName);

        // When this field has a parent, its getter/setter is cast to DependentIssueFieldGS, which
        // maps this field's Jira value to the parent's value. The parent is then set recursively,
        // so the parent and its own ancestors stay consistent.
        String parentField = IssueFields.getParentFieldOf(fieldName);
        if (parentField != null) {
            DependentIssueFieldGS depGs = (DependentIssueFieldGS) getFieldGS(fieldName);
            Object parentValue = depGs.getParentValue(depGs.getDescriptor(issue).toJiraValue(value), issue);
            setFieldValue(parentField, parentValue);
        }

        // Stored last: the recursive parent update expires the parent's dependent fields, and if
        // this field is among them, an entry written earlier would be removed.
        fieldValues.put(fieldName, value);
    }

    public void setFieldValue(String fieldName, Object value) {
        // Converts a raw Jira object into SIL form with the field's descriptor for this issue,
        // then follows the SIL path above. An unknown field name throws from getFieldGS.
        setFieldValue(fieldName, getFieldGS(fieldName).getDescriptor(issue).toSILValue(value));
    }

    /**
     * Writes back only cached values that differ from what the issue currently holds. With
     * updateIssue true and at least one field written, the issue is also updated and reindexed.
     * With false, the changes stay on the in-memory issue for the caller to persist.
     */
    public void saveFieldsToIssue(boolean updateIssue) {
        LOG.debug("Saving issue fields...");
        boolean issueIsModified = false;

        for (Map.Entry<String, SILValue> fieldEntry : fieldValues.entrySet()) {
            String fieldName = fieldEntry.getKey();

            // Dependent fields are skipped because their values come from their parent, which is
            // saved instead.
            if (IssueFields.isDependentField(fieldName)) {
                continue;
            }

            SILValue currentValue = fieldEntry.getValue();
            // A null entry means nothing was loaded or set, so there is nothing to compare or
            // save.
            if (currentValue == null) {
                continue;
            }
            // Read fresh rather than from the cache, so the comparison is against the issue
            // itself. Example: a cached summary "A" against an issue summary "B" is written, while
            // "A" against "A" is only logged.
            SILValue issueValue = getFromIssue(fieldName);
            if (!currentValue.eq(issueValue).toBoolValue()) {
                saveToIssue(fieldName, currentValue);

                issueIsModified = true;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Field %s was not modified. Current value: %s. Issue value : %s", fieldName, currentValue, issueValue));
                }
            }
        }


        // Both calls are skipped when no field changed, so an unchanged issue is neither updated
        // nor reindexed.
        if (issueIsModified && updateIssue) {
            IssueUtils.updateIssue(issue);
            IssueUtils.reindexIssue(issue);
        }
    }

    public SILType typeOf(String fieldName) {
        return getFieldGS(fieldName).getDescriptor(issue).getType();
    }

    public boolean isConstant(String fieldName) {
        return getFieldGS(fieldName).isConstant();
    }

    /**
     * Drops the cached values of fields that depend on fieldName so the next read recomputes them;
     * does nothing when there are none.
     */
    public void expireChildrenOf(String fieldName) {
        Collection<String> children = IssueFields.getDependentFieldsOf(fieldName);
        if (children == null || children.size() == 0) {
            return;
        }
        expireFields(children);
    }

    private void saveToIssue(String fieldName, SILValue currentValue) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Saving to issue %s field %s with value %s", issue.getKey(), fieldName, currentValue));
        }

        // The field's getter/setter converts the SIL value and writes it onto the wrapped issue
        // only; persisting is left to the caller.
        getFieldGS(fieldName).setSILValue(issue, currentValue);
    }

    private SILValue getFromIssue(String fieldName) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Retrieving field %s from issue %s", fieldName, issue.getKey()));
        }
        // Do not retrieve dependent fields, always use getters
        if (IssueFields.isDependentField(fieldName)) {
            // This wrapper is passed instead of the raw issue, so the getter derives the value
            // from cached, possibly unsaved, parent values.
            return getFieldGS(fieldName).getSILValue(this);
        }

        SILValue silValue = getFieldGS(fieldName).getSILValue(issue);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Value of %s on issue %s is %s", fieldName, issue.getKey(), silValue));
        }
        return silValue;
    }

    /**
     * Looks for the getter/setter in this order: the custom-field cache, the standard fields, then
     * the custom fields of this issue; only custom results are cached. An unknown name is logged
     * and throws SILException, so every typed getter and setter can fail this way.
     */
    private IssueFieldGS getFieldGS(String fieldName) {
        IssueFieldGS gs = fieldGS.get(fieldName);
        if (gs != null) {
            return gs;
        }
        gs = IssueFields.getStandardFieldGetterSetter(fieldName);
        if (gs != null) {
            return gs;
        }
        gs = IssueFields.getCustomFieldGetterSetter(fieldName, issue);
        if (gs == null) {
            String msg = String.format("Unknown issue field %s.", fieldName);
            LOG.error(msg);
            throw new SILException(msg);
        }
        fieldGS.put(fieldName, gs);
        return gs;
    }

    private void expireFields(Collection<String> children) {
        if (children == null || children.size() == 0) {
            return;
        }
        for (String child : children) {
            fieldValues.remove(child);
        }
    }

    public void setProject(GenericValue genericValue) {
        // A null value falls back to project id 0L rather than leaving the project unchanged. A
        // value with id 10000 sets projectId to 10000.
        Long pid = 0L;
        if (genericValue != null) {
            pid = genericValue.getLong("id");
        }
        setProjectId(pid);
    }

    public void setProjectObject(Project project) {
        setFieldValue("project", project);
    }

    public void setProjectId(Long projectId) throws IllegalArgumentException {
        setFieldValue("projectId", projectId);
    }

    public void setIssueType(GenericValue genericValue) {
        // Unlike setProject, a null value is ignored and the issue type stays as it is. The
        // security level, priority, resolution and status setters that take a GenericValue behave
        // the same way.
        if (genericValue == null) {
            return;
        }
        setIssueTypeId(genericValue.getString("id"));
    }

    public void setIssueTypeObject(IssueType issueType) {
        setFieldValue("issueType", issueType);
    }

    public void setIssueTypeId(String issueTypeId) {
        setFieldValue("issueTypeId", issueTypeId);
    }

    public void setSummary(String summary) {
        setFieldValue("summary", summary);
    }

    public void setAssignee(User user) {
        // The assignee field is keyed by user name, so a User is reduced to its name, and a null
        // user is passed on as null.
        setFieldValue("assignee", user != null ? user.getName() : null);
    }

    public void setComponents(Collection<GenericValue> genericValues) {
        // A null collection is ignored and null entries are skipped, and the remaining ids are
        // resolved to components through the project component manager. If that lookup throws
        // EntityNotFoundException, the error is only logged and the components field is left
        // unchanged.
        if (genericValues == null) {
            return;
        }
        List<Long> components = new ArrayList<Long>(genericValues.size());
        for (GenericValue gv : genericValues) {
            if (gv != null) {
                components.add(gv.getLong("id"));
            }
        }

        try {
            setComponentObjects(JiraManagers.getProjectComponentManager().getComponents(components));
        } catch (EntityNotFoundException e) {
            LOG.error("Error while trying to fetch a project component", e);
        }
    }

    public void setComponentObjects(Collection<ProjectComponent> projectComponents) {
        setFieldValue("components", projectComponents);
    }

    public void setAssigneeId(String assigneeId) {
        setFieldValue("assignee", assigneeId);
    }

    public void setReporter(User user) {
        setFieldValue("reporter", user != null ? user.getName() : null);
    }

    public void setReporterId(String reporterId) {
        setFieldValue("reporter", reporterId);
    }

    public void setDescription(String description) {
        setFieldValue("description", description);
    }

    public void setEnvironment(String environment) {
        setFieldValue("environment", environment);
    }

    public void setAffectedVersions(Collection<Version> versions) {
        setFieldValue("affectedVersions", versions);
    }

    public void setFixVersions(Collection<Version> versions) {
        setFieldValue("fixVersions", versions);
    }

    public void setDueDate(Timestamp timestamp) {
        setFieldValue("dueDate", timestamp);
    }

    public void setSecurityLevelId(Long securityLevelId) {
        setFieldValue("securityLevelId", securityLevelId);
    }

    public void setSecurityLevel(GenericValue genericValue) {
        if (genericValue == null) {
            return;
        }
        setSecurityLevelId(genericValue.getLong("id"));
    }

    public void setPriority(@Nullable GenericValue genericValue) {
        if (genericValue == null) {
            return;
        }
        setFieldValue("priorityId", genericValue.getString("id"));
    }

    public void setPriorityObject(@Nullable Priority priority) {
        setFieldValue("priority", priority);
    }

    public void setPriorityId(String priorityId) {
        setFieldValue("priorityId", priorityId);
    }

    public void setResolution(GenericValue genericValue) {
        if (genericValue == null) {
            return;
        }
        setFieldValue("resolutionId", genericValue.getString("id"));
    }

    public void setResolutionObject(Resolution resolution) {
        setFieldValue("resolution", resolution);
    }

    public void setKey(String key) {
        setFieldValue("key", key);
    }

    public void setVotes(Long votes) {
        setFieldValue("votes", votes);
    }

    public void setWatches(Long watches) {
    }

    public void setCreated(Timestamp timestamp) {
        setFieldValue("created", timestamp);
    }

    public void setUpdated(Timestamp timestamp) {
        setFieldValue("updated", timestamp);
    }

    public void setResolutionDate(Timestamp timestamp) {
        setFieldValue("resolutionDate", timestamp);
    }

    public void setWorkflowId(Long workflowId) {
        setFieldValue("workflowId", workflowId);
    }

    public void setCustomFieldValue(CustomField customField, Object value) {
        // Custom fields are keyed by their id, which getFieldGS resolves through the custom-field
        // lookup.
        setFieldValue(customField.getId(), value);
    }

    public void setStatus(GenericValue genericValue) {
        if (genericValue == null) {
            return;
        }
        setStatusId(genericValue.getString("id"));
    }

    public void setStatusObject(Status status) {
        setFieldValue("status", status);
    }

    public void setStatusId(String statusId) {
        setFieldValue("statusId", statusId);
    }

    public void resetModifiedFields() {
        // Clears both the issue's own record of modifications and the whole value cache, so
        // unsaved writes are discarded and later reads go back to the issue.
        issue.resetModifiedFields();
        fieldValues.clear();
    }

    public void setOriginalEstimate(Long originalEstimate) {
        setFieldValue("originalEstimate", originalEstimate);
    }

    public void setTimeSpent(Long timeSpent) {
        setFieldValue("timeSpent", timeSpent);
    }

    public void setEstimate(Long estimate) {
        setFieldValue("estimate", estimate);
    }

    public void setExternalFieldValue(String name, Object value) {
        // External field values bypass the cache and go straight to the wrapped issue.
        issue.setExternalFieldValue(name, value);
    }

    public void setExternalFieldValue(String name, Object value, Object value2) {
        issue.setExternalFieldValue(name, value, value2);
    }

    public void setParentId(Long parentId) {
        setFieldValue("parentId", parentId);
    }

    public void setParentObject(Issue issue) {
        setFieldValue("parent", issue);
    }

    public void setResolutionId(String resolutionId) {
        setFieldValue("resolutionId", resolutionId);
    }

    public void setLabels(Set<Label> labels) {
        setFieldValue("labels", labels);
    }

    public Map<String, ModifiedValue> getModifiedFields() {
        return issue.getModifiedFields();
    }

    public Long getId() {
        // Each typed getter reads the SIL value through the cache and turns it back into a Jira
        // object with the field's descriptor, so it also returns writes that are still pending.
        return (Long) getFieldGS("id").getDescriptor(issue).toJiraValue(getFieldValue("id"));
    }

    public GenericValue getProject() {
        return getProjectObject().getGenericValue();
    }

    public Project getProjectObject() {
        return (Project) getFieldGS("project").getDescriptor(issue).toJiraValue(getFieldValue("project"));
    }

    public GenericValue getIssueType() {
        return getIssueTypeObject().getGenericValue();
    }

    public IssueType getIssueTypeObject() {
        return (IssueType) getFieldGS("issueType").getDescriptor(issue).toJiraValue(getFieldValue("issueType"));
    }

    public String getSummary() {
        return (String) getFieldGS("summary").getDescriptor(issue).toJiraValue(getFieldValue("summary"));
    }

    public User getAssigneeUser() {
        return getAssignee();
    }

    public User getAssignee() {
        // Resolves the stored user name to an application user and returns its directory user; a
        // name that does not resolve yields null.
        ApplicationUser au = UserHelper.toUserObject(getAssigneeId());
        return au != null ? au.getDirectoryUser() : null;
    }

    public String getAssigneeId() {
        return (String) getFieldGS("assignee").getDescriptor(issue).toJiraValue(getFieldValue("assignee"));
    }

    public Collection<GenericValue> getComponents() {
        Collection<ProjectComponent> components = getComponentObjects();
        if (components == null) {
            return null;
        }
        Collection<GenericValue> genericValues = new ArrayList<GenericValue>(components.size());
        for (ProjectComponent component : components) {
            genericValues.add(component.getGenericValue());
        }
        return genericValues;
    }

    public Collection<ProjectComponent> getComponentObjects() {
        return (Collection<ProjectComponent>) getFieldGS("components").getDescriptor(issue).toJiraValue(getFieldValue("components"));
    }

    public User getReporterUser() {
        return getReporter();
    }

    public User getReporter() {
        ApplicationUser au = UserHelper.toUserObject(getReporterId());
        return au != null ? au.getDirectoryUser() : null;
    }

    public String getReporterId() {
        return (String) getFieldGS("reporter").getDescriptor(issue).toJiraValue(getFieldValue("reporter"));
    }

    public String getDescription() {
        return (String) getFieldGS("description").getDescriptor(issue).toJiraValue(getFieldValue("description"));
    }

    public String getEnvironment() {
        return (String) getFieldGS("environment").getDescriptor(issue).toJiraValue(getFieldValue("environment"));
    }

    public Collection<Version> getAffectedVersions() {
        return (Collection<Version>) getFieldGS("affectedVersions").getDescriptor(issue).toJiraValue(getFieldValue("affectedVersions"));
    }

    public Collection<Version> getFixVersions() {
        return (Collection<Version>) getFieldGS("fixVersions").getDescriptor(issue).toJiraValue(getFieldValue("fixVersions"));
    }

    public Timestamp getDueDate() {
        return (Timestamp) getFieldGS("dueDate").getDescriptor(issue).toJiraValue(getFieldValue("dueDate"));
    }

    public GenericValue getSecurityLevel() {
        // No security level id means no level. A lookup failure is rethrown as DataAccessException
        // naming the id.
        Long slId = getSecurityLevelId();
        if (slId == null) {
            return null;
        }
        try {
            return JiraManagers.getIssueSecurityLevelManager().getIssueSecurityLevel(slId);
        } catch (GenericEntityException e) {
            throw new DataAccessException(String.format("Cannot retrieve security level with id '%s'.", slId), e);
        }
    }

    public Long getSecurityLevelId() {
        return (Long) getFieldGS("securityLevelId").getDescriptor(issue).toJiraValue(getFieldValue("securityLevelId"));
    }

    @Nullable
    public GenericValue getPriority() {
        Priority priority = getPriorityObject();
        return priority != null ? priority.getGenericValue() : null;
    }

    @Nullable
    public Priority getPriorityObject() {
        return (Priority) getFieldGS("priority").getDescriptor(issue).toJiraValue(getFieldValue("priority"));
    }

    public String getResolutionId() {
        return (String) getFieldGS("resolutionId").getDescriptor(issue).toJiraValue(getFieldValue("resolutionId"));
    }

    public GenericValue getResolution() {
        Resolution resolution = getResolutionObject();
        return resolution != null ? resolution.getGenericValue() : null;
    }

    public Resolution getResolutionObject() {
        return (Resolution) getFieldGS("resolution").getDescriptor(issue).toJiraValue(getFieldValue("resolution"));
    }

    public String getKey() {
        return (String) getFieldGS("key").getDescriptor(issue).toJiraValue(getFieldValue("key"));
    }

    public Long getVotes() {
        return (Long) getFieldGS("votes").getDescriptor(issue).toJiraValue(getFieldValue("votes"));
    }

    public Long getWatches() {
        // Counted from the watchers collection: three watchers give 3, and a null collection gives
        // null.
        Collection collection = (Collection) getFieldGS("watchers").getDescriptor(issue).toJiraValue(getFieldValue("watchers"));
        return collection != null ? (long) collection.size() : null;
    }

    public Timestamp getCreated() {
        return (Timestamp) getFieldGS("created").getDescriptor(issue).toJiraValue(getFieldValue("created"));
    }

    public Timestamp getUpdated() {
        return (Timestamp) getFieldGS("updated").getDescriptor(issue).toJiraValue(getFieldValue("updated"));
    }

    public Timestamp getResolutionDate() {
        return (Timestamp) getFieldGS("resolutionDate").getDescriptor(issue).toJiraValue(getFieldValue("resolutionDate"));
    }

    public Long getWorkflowId() {
        return (Long) getFieldGS("workflowId").getDescriptor(issue).toJiraValue(getFieldValue("workflowId"));
    }

    public Object getCustomFieldValue(CustomField customField) {
        return getFieldGS(customField.getId()).getDescriptor(issue).toJiraValue(getFieldValue(customField.getId()));
    }

    public GenericValue getStatus() {
        return getStatusObject().getGenericValue();
    }

    public Status getStatusObject() {
        return (Status) getFieldGS("status").getDescriptor(issue).toJiraValue(getFieldValue("status"));
    }

    public Long getOriginalEstimate() {
        return (Long) getFieldGS("originalEstimate").getDescriptor(issue).toJiraValue(getFieldValue("originalEstimate"));
    }

    public Long getEstimate() {
        return (Long) getFieldGS("estimate").getDescriptor(issue).toJiraValue(getFieldValue("estimate"));
    }

    public Long getTimeSpent() {
        return (Long) getFieldGS("timeSpent").getDescriptor(issue).toJiraValue(getFieldValue("timeSpent"));
    }

    public Object getExternalFieldValue(String name) {
        return issue.getExternalFieldValue(name);
    }

    public boolean isSubTask() {
        return issue.isSubTask();
    }

    public Long getParentId() {
        return (Long) getFieldGS("parentId").getDescriptor(issue).toJiraValue(getFieldValue("parentId"));
    }

    public boolean isCreated() {
        return issue.isCreated();
    }

    public Issue getParentObject() {
        return (Issue) getFieldGS("parent").getDescriptor(issue).toJiraValue(getFieldValue("parent"));
    }

    public GenericValue getParent() {
        Issue parent = getParentObject();
        return parent != null ? parent.getGenericValue() : null;
    }

    public void setNumber(Long number) {
        setFieldValue("issueNumber", number);
    }

    public Long getNumber() {
        return (Long) getFieldGS("issueNumber").getDescriptor(issue).toJiraValue(getFieldValue("issueNumber"));
    }

    public Long getProjectId() {
        Project proj = getProjectObject();
        // A missing project yields -1 rather than null.
        return proj != null ? proj.getId() : new Long(-1);
    }

    public String getIssueTypeId() {
        IssueType it = getIssueTypeObject();
        return it != null ? it.getId() : null;
    }

    public User getCreator() {
        ApplicationUser u = UserHelper.toUserObject(getCreatorId());
        return u != null ? u.getDirectoryUser() : null;
    }

    public String getCreatorId() {
        return (String) getFieldGS("issueCreator").getDescriptor(issue).toJiraValue(getFieldValue("issueCreator"));
    }

    public Collection<GenericValue> getSubTasks() {
        return issue.getSubTasks();
    }

    public Collection<Issue> getSubTaskObjects() {
        return issue.getSubTaskObjects();
    }

    public boolean isEditable() {
        return issue.isEditable();
    }

    public IssueRenderContext getIssueRenderContext() {
        // The context is given this wrapper rather than the wrapped issue, so any field it reads
        // through the wrapper comes from the cache.
        return new IssueRenderContext(this);
    }

    public Collection<Attachment> getAttachments() {
        return (Collection<Attachment>) getFieldGS("attachments").getDescriptor(issue).toJiraValue(getFieldValue("attachments"));
    }

    public Set<Label> getLabels() {
        return (Set<Label>) getFieldGS("labels").getDescriptor(issue).toJiraValue(getFieldValue("labels"));
    }

    public String getString(String fieldName) {
        // These raw accessors read the wrapped issue directly and do not see values that were set
        // but not yet saved.
        return issue.getString(fieldName);
    }

    public Timestamp getTimestamp(String fieldName) {
        return issue.getTimestamp(fieldName);
    }

    public Long getLong(String fieldName) {
        return issue.getLong(fieldName);
    }

    public GenericValue getGenericValue() {
        return issue.getGenericValue();
    }

    public void store() {
        // Changed values are copied onto the issue without the update and reindex done by
        // saveFieldsToIssue(true). The cache is cleared so later reads reload from the issue, and
        // then the issue persists itself.
        saveFieldsToIssue(false);
        fieldValues.clear();
        issue.store();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SILIssue silIssue = (SILIssue) o;

        // Equality and hashCode depend only on the wrapped issue, so two wrappers with different
        // pending values compare equal.
        return issue.equals(silIssue.issue);

    }

    @Override
    public int hashCode() {
        return issue.hashCode();
    }
}
