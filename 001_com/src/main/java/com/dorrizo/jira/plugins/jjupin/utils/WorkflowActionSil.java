/*
 * Immutable holder that carries a workflow, one of its actions and the SIL program type as a
 * single value; the three fields are set once in the constructor and never null-checked, so a
 * getter returns whatever was passed, null included.
 */
package com.dorrizo.jira.plugins.jjupin.utils;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;
import com.opensymphony.workflow.loader.ActionDescriptor;

/**
 * Contains workflow infos that can be passed around easily
 *
 */
public class WorkflowActionSil {
    private final JiraWorkflow jiraWorkflow;
    private final ActionDescriptor actionDescriptor;
    private final SilProgramType silProgramType;

    public WorkflowActionSil(JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor, SilProgramType silProgramType) {
        this.jiraWorkflow = jiraWorkflow;
        this.actionDescriptor = actionDescriptor;
        this.silProgramType = silProgramType;
    }

    public JiraWorkflow getJiraWorkflow() {
        return jiraWorkflow;
    }

    public ActionDescriptor getActionDescriptor() {
        return actionDescriptor;
    }

    public SilProgramType getSilProgramType() {
        return silProgramType;
    }
}
