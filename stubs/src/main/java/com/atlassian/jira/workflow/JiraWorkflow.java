// Stand-in for the host's com.atlassian.jira.workflow.JiraWorkflow (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import java.util.Collection;
import java.util.List;

public interface JiraWorkflow {
    String getName();

    WorkflowDescriptor getDescriptor();

    Collection<ActionDescriptor> getAllActions();

    List<Status> getLinkedStatusObjects();

    StepDescriptor getLinkedStep(Status status);

    boolean isActive();

    boolean isDraftWorkflow();

    boolean isSystemWorkflow();
}
