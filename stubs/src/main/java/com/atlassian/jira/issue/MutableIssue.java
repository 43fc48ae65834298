// Stand-in for the host's com.atlassian.jira.issue.MutableIssue (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Declares only a subset of Jira's MutableIssue setters.
 */
public interface MutableIssue extends Issue {
    void setProjectObject(Project project);

    void setProjectId(Long projectId);

    void setIssueTypeObject(IssueType issueType);

    void setIssueTypeId(String issueTypeId);

    void setSummary(String summary);

    void setDescription(String description);

    void setEnvironment(String environment);

    void setAssignee(User user);

    void setAssigneeId(String assigneeId);

    void setReporter(User user);

    void setReporterId(String reporterId);

    void setComponentObjects(Collection<ProjectComponent> projectComponents);

    void setAffectedVersions(Collection<Version> versions);

    void setFixVersions(Collection<Version> versions);

    void setDueDate(Timestamp dueDate);

    void setSecurityLevelId(Long securityLevelId);

    void setPriorityObject(Priority priority);

    void setPriorityId(String priorityId);

    void setResolutionObject(Resolution resolution);

    void setResolutionId(String resolutionId);

    void setStatusId(String statusId);

    void setKey(String key);

    void setVotes(Long votes);

    void setWatches(Long watches);

    void setCreated(Timestamp created);

    void setUpdated(Timestamp updated);

    void setResolutionDate(Timestamp resolutionDate);

    void setWorkflowId(Long workflowId);

    void setCustomFieldValue(CustomField customField, Object value);

    void setOriginalEstimate(Long originalEstimate);

    void setTimeSpent(Long timeSpent);

    void setEstimate(Long estimate);

    void setExternalFieldValue(String name, Object value);

    void setExternalFieldValue(String name, Object oldValue, Object newValue);

    void setParentId(Long parentId);

    void setParentObject(Issue parentIssue);

    void setLabels(Set<Label> labels);

    Map<String, ModifiedValue> getModifiedFields();

    void resetModifiedFields();
}
