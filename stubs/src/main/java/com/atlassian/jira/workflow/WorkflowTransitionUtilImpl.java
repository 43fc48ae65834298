// Stand-in for the host's com.atlassian.jira.workflow.WorkflowTransitionUtilImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.workflow.loader.ActionDescriptor;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the issue, user key, action id and parameters given by the setters. validate() asks
 * IssueService to check the transition and stores the result, and progress() reuses it, validating
 * first if it has none. When the stored result is invalid, progress() returns its errors instead
 * of transitioning. The screen checks read the action descriptor from the issue's workflow.
 */
public class WorkflowTransitionUtilImpl implements WorkflowTransitionUtil {
    private final IssueService issueService;
    private final WorkflowManager workflowManager;
    private final FieldScreenRendererFactory fieldScreenRendererFactory;
    private final UserManager userManager;

    private MutableIssue issue;
    private String userKey;
    private int action;
    private Map params = new HashMap();
    private IssueService.TransitionValidationResult validationResult;

    public WorkflowTransitionUtilImpl(IssueService issueService, WorkflowManager workflowManager,
            FieldScreenRendererFactory fieldScreenRendererFactory, UserManager userManager) {
        this.issueService = issueService;
        this.workflowManager = workflowManager;
        this.fieldScreenRendererFactory = fieldScreenRendererFactory;
        this.userManager = userManager;
    }

    public void setIssue(MutableIssue issue) {
        this.issue = issue;
    }

    public void setUserkey(String userKey) {
        this.userKey = userKey;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    /**
     * Whether the action shows a screen: its descriptor names a view.
     */
    public boolean hasScreen() {
        String view = getActionDescriptor().getView();
        return view != null && !view.isEmpty();
    }

    public FieldScreenRenderer getFieldScreenRenderer() {
        return fieldScreenRendererFactory.getFieldScreenRenderer(issue, getActionDescriptor());
    }

    /**
     * Checks the transition of the issue as the user, with the parameters.
     */
    public ErrorCollection validate() {
        validationResult = issueService.validateTransition(getUser(), issue.getId(), action, new IssueInputParametersImpl(params));
        return validationResult.getErrorCollection();
    }

    /**
     * Runs the transition that validate() checked, validating first when it was not.
     */
    public ErrorCollection progress() {
        if (validationResult == null) {
            validate();
        }
        if (!validationResult.isValid()) {
            return validationResult.getErrorCollection();
        }
        return issueService.transition(getUser(), validationResult).getErrorCollection();
    }

    private ActionDescriptor getActionDescriptor() {
        return workflowManager.getWorkflow(issue).getDescriptor().getAction(action);
    }

    private User getUser() {
        ApplicationUser user = userKey != null ? userManager.getUserByKey(userKey) : null;
        return user != null ? user.getDirectoryUser() : null;
    }
}
