// Stand-in for the host's com.atlassian.jira.issue.context.IssueContextImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;

public class IssueContextImpl implements IssueContext {
    private final Long projectId;
    private final String issueTypeId;

    public IssueContextImpl(Long projectId, String issueTypeId) {
        this.projectId = projectId;
        this.issueTypeId = issueTypeId;
    }

    @Override
    public Project getProjectObject() {
        return projectId == null ? null : ComponentAccessor.getProjectManager().getProjectObj(projectId);
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }
}
