// Stand-in for the host's com.atlassian.jira.web.bean.WorkflowDescriptorFormatBean (Jira and its libraries are not rebuilt).
package com.atlassian.jira.web.bean;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import java.util.Map;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Describes a workflow condition, validator or function. Jira renders the view of the plugin module of
 * the set type; the stand-in, holding no such modules for Jira's own classes, names the class.
 */
public class WorkflowDescriptorFormatBean {
    private String pluginType;

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    @SuppressWarnings("rawtypes")
    public WorkflowDescriptorInfo formatDescriptor(AbstractDescriptor descriptor) {
        Map args = null;
        if (descriptor instanceof ConditionDescriptor) {
            args = ((ConditionDescriptor) descriptor).getArgs();
        } else if (descriptor instanceof ValidatorDescriptor) {
            args = ((ValidatorDescriptor) descriptor).getArgs();
        } else if (descriptor instanceof FunctionDescriptor) {
            args = ((FunctionDescriptor) descriptor).getArgs();
        }
        Object className = args == null ? null : args.get("class.name");
        return new WorkflowDescriptorInfo(pluginType + ": " + StringEscapeUtils.escapeHtml(String.valueOf(className)));
    }
}
