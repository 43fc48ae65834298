// Stand-in for the host's com.atlassian.jira.issue.context.IssueContext (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

public interface IssueContext {

    Project getProjectObject();

    Long getProjectId();

    String getIssueTypeId();
}
