// Stand-in for the host's com.atlassian.jira.issue.context.ProjectContext (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.context;

public class ProjectContext implements JiraContextNode {
    private final Long projectId;

    public ProjectContext(Long projectId) {
        this.projectId = projectId;
    }

    public Long getProjectId() {
        return projectId;
    }
}
