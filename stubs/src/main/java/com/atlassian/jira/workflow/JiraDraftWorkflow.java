// Stand-in for the host's com.atlassian.jira.workflow.JiraDraftWorkflow (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

public abstract class JiraDraftWorkflow implements JiraWorkflow {
}
