// Stand-in for the host's com.atlassian.jira.workflow.WorkflowActionsBean (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

public class WorkflowActionsBean {
    /**
     * The screen a transition shows, named by its meta attribute jira.fieldscreen.id, or null.
     */
    public FieldScreen getFieldScreenForView(ActionDescriptor actionDescriptor) {
        Object id = actionDescriptor.getMetaAttributes().get("jira.fieldscreen.id");
        if (id == null || id.toString().isEmpty()) {
            return null;
        }
        return ComponentAccessor.getComponent(FieldScreenManager.class).getFieldScreen(Long.valueOf(id.toString()));
    }
}
