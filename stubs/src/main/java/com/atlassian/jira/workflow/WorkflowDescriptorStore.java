// Stand-in for the host's com.atlassian.jira.workflow.WorkflowDescriptorStore (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

import java.util.List;

public interface WorkflowDescriptorStore {
    List<JiraWorkflowDTO> getAllJiraWorkflowDTOs();
}
