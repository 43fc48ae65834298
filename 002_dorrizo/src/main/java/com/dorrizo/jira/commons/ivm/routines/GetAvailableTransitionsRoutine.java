/*
 * Implements a script routine that names the workflow transitions the logged-in user could
 * currently run on an issue. executeRoutine resolves the issue and its workflow. It gathers the
 * actions of the step linked to the issue's status together with the workflow's global actions. It
 * keeps the name of each action that IssueService validates for the current user. A missing key,
 * issue or workflow, or an empty action set, all return the empty array made at the start.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAvailableTransitionsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

    private static final Log LOG = LogFactory.getLog(GetAvailableTransitionsRoutine.class);

    private static SILType[] types = { TypeInst.STRING };

    public GetAvailableTransitionsRoutine(final String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(final SILContext context, final List<SILValue> params) {
        SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
        String issueKey = StringUtils.trim(params.get(0).toStringValue());
        if (issueKey == null) {
            LOG.error("No issue key provided.");
            return ret;
        }
        Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        if (issue == null) {
            LOG.error(String.format("Could not find issue >>%s<<", issueKey));
            return ret;
        }

        JiraWorkflow wf = JiraManagers.getWorkflowManager().getWorkflow(issue);
        if (wf == null) {
            LOG.error("Could not get available transitions, no workflow");
            return ret;
        }

        List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
        // Step actions go in first, so the result lists them before any global ones.
        actions.addAll(wf.getLinkedStep(issue.getStatusObject()).getActions());

        // The descriptor hands back a raw list; its elements are added and later iterated as
        // ActionDescriptor without a type check.
        List globalActions = wf.getDescriptor().getGlobalActions();
        if (globalActions != null && !globalActions.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                final String msg = String.format("Searching in the global actions, %s actions found for workflow %s", globalActions.size(), wf.getName());
                LOG.debug(msg);
            }
            actions.addAll(globalActions);
        } else {
            if (LOG.isDebugEnabled()) {
                final String msg = String.format("No global actions found for workflow %s", wf.getName());
                LOG.debug(msg);
            }
        }

        if (actions.isEmpty()) {
            return ret;
        }

        // Validation runs as the logged-in user, so the same issue can give different lists for
        // different users.
        User currUser = CurrentUserHelper.getLoggedInDirectoryUser();
        // One empty parameter object is shared across every validation, so each transition is
        // checked as if no field values were supplied.
        IssueInputParametersImpl impl = new IssueInputParametersImpl();
        IssueService issueService = ComponentAccessor.getIssueService();
        List<String> values = new ArrayList<String>();

        for (ActionDescriptor action : actions) {
            IssueService.TransitionValidationResult validationResult = issueService.validateTransition(currUser, issue.getId(), action.getId(), (IssueInputParameters) impl);
            // Only the validity flag is used and any validation errors are dropped. Names are
            // collected rather than ids, so two valid actions with the same name both appear.
            if (validationResult.isValid()) {
                values.add(action.getName());
            }
        }

        return SILValueFactory.stringArray(values);
    }

    @Override
    public String getParams() {
        return "(issueKey)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
