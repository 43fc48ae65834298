// Stand-in for the host's com.atlassian.jira.workflow.WorkflowTransitionUtil (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Map;

public interface WorkflowTransitionUtil {
    void setIssue(MutableIssue issue);

    void setUserkey(String userKey);

    void setAction(int action);

    void setParams(Map params);

    boolean hasScreen();

    FieldScreenRenderer getFieldScreenRenderer();

    ErrorCollection validate();

    ErrorCollection progress();
}
