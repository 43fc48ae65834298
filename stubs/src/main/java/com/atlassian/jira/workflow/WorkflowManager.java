// Stand-in for the host's com.atlassian.jira.workflow.WorkflowManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.spi.WorkflowStore;
import java.util.List;

public interface WorkflowManager {
    JiraWorkflow getWorkflow(Issue issue);

    JiraWorkflow getWorkflow(String name);

    JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

    JiraWorkflow getWorkflowClone(String name);

    JiraWorkflow getDraftWorkflow(String parentWorkflowName);

    JiraWorkflow createDraftWorkflow(ApplicationUser user, String parentWorkflowName);

    boolean deleteDraftWorkflow(String parentWorkflowName);

    JiraWorkflow getDefaultWorkflow();

    void updateWorkflow(ApplicationUser user, JiraWorkflow workflow);

    void overwriteActiveWorkflow(ApplicationUser user, String parentWorkflowName);

    WorkflowStore getStore() throws StoreException;

    List<JiraWorkflow> getWorkflowsIncludingDrafts();

    void saveWorkflowWithoutAudit(JiraWorkflow workflow);
}
