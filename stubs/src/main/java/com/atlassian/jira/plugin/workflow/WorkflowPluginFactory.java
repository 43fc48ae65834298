// Stand-in for the host's com.atlassian.jira.plugin.workflow.WorkflowPluginFactory (Jira and its libraries are not rebuilt).
package com.atlassian.jira.plugin.workflow;

import java.util.Map;

public interface WorkflowPluginFactory {
    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
