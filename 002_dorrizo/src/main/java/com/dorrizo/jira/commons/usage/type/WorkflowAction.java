/*
 * Pairs a JiraWorkflow with an ActionDescriptor through two read-only getters.
 */
package com.dorrizo.jira.commons.usage.type;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;

public interface WorkflowAction
{
    JiraWorkflow getWf();
    
    ActionDescriptor getAd();
}
