// Stand-in for the host's com.atlassian.jira.issue.customfields.CustomFieldUtils (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import java.util.ArrayList;
import java.util.List;

public class CustomFieldUtils {
    /**
     * The global context when global is set, else one project context for each project id.
     */
    public static List<JiraContextNode> buildJiraIssueContexts(boolean global, Long[] projectCategories, Long[] projects,
            JiraContextTreeManager treeManager) {
        List<JiraContextNode> contexts = new ArrayList<JiraContextNode>();
        if (global) {
            contexts.add(GlobalIssueContext.getInstance());
        } else if (projects != null) {
            for (Long project : projects) {
                contexts.add(new ProjectContext(project));
            }
        }
        return contexts;
    }
}
