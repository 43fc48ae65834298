// Stand-in for the host's com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory (Jira and its libraries are not rebuilt).
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginValidatorFactory extends WorkflowPluginFactory {
}
