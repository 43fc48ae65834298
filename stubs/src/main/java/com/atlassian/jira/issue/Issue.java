// Stand-in for the host's com.atlassian.jira.issue.Issue (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;
import org.ofbiz.core.entity.GenericValue;

/**
 * Declares only a subset of Jira's Issue getters.
 */
public interface Issue extends IssueContext {
    Long getId();

    String getKey();

    Long getNumber();

    String getCreatorId();

    Project getProjectObject();

    IssueType getIssueTypeObject();

    String getSummary();

    String getDescription();

    String getEnvironment();

    User getAssigneeUser();

    String getAssigneeId();

    User getReporterUser();

    String getReporterId();

    Collection<ProjectComponent> getComponentObjects();

    Collection<Version> getAffectedVersions();

    Collection<Version> getFixVersions();

    Timestamp getDueDate();

    Long getSecurityLevelId();

    Priority getPriorityObject();

    Resolution getResolutionObject();

    Status getStatusObject();

    Long getVotes();

    Long getWatches();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getResolutionDate();

    Long getWorkflowId();

    Object getCustomFieldValue(CustomField customField);

    Long getOriginalEstimate();

    Long getEstimate();

    Long getTimeSpent();

    Object getExternalFieldValue(String name);

    boolean isSubTask();

    Long getParentId();

    Issue getParentObject();

    boolean isCreated();

    Collection<GenericValue> getSubTasks();

    Collection<Issue> getSubTaskObjects();

    boolean isEditable();

    Collection<Attachment> getAttachments();

    Set<Label> getLabels();

    String getString(String fieldName);

    Timestamp getTimestamp(String fieldName);

    Long getLong(String fieldName);

    GenericValue getGenericValue();

    void store();
}
