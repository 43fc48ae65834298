// Stand-in for the host's com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory (Jira and its libraries are not rebuilt).
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginFunctionFactory extends WorkflowPluginFactory {
}
