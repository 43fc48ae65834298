// Stand-in for the host's com.atlassian.jira.plugin.workflow.WorkflowPluginFactory (Jira and its libraries are not rebuilt).
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import java.util.Map;

public interface WorkflowPluginFactory {
    /**
     * The parameters the module's Velocity resource of that name (view, input-parameters, edit-parameters) is
     * rendered with; the descriptor is null for input-parameters.
     */
    Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
