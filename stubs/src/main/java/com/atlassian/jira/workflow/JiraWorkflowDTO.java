// Stand-in for the host's com.atlassian.jira.workflow.JiraWorkflowDTO (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

public interface JiraWorkflowDTO {
    Long getId();

    String getName();
}
