/*
 * Implements a SIL routine that moves a Jira issue through a workflow transition chosen by name or
 * id, optionally without the transition service's validation. Unless the trace flag checked in
 * executeRoutine is set, the work is only queued as a post-action and true is returned at once.
 * Otherwise executeRoutine resolves the issue and its workflow, gathers the transitions of the
 * current step plus the global ones, picks one, and hands it to executeTransition or
 * executeForcedTransition. After a successful run it sets the target status on the resolver's
 * issue object and either registers that object with the resolver or saves and reindexes it.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.jira.util.JiraUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilImpl;
import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.DefaultIssueVariableResolver;
import com.dorrizo.jira.commons.ivm.IssueVariableResolver;
import com.dorrizo.jira.commons.ivm.PostActionsHolder;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.ivm.postactions.TransitionPostAction;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * <p/>
 * SIL routine for automatic issue transition. The routine can force a transition trough jira even if it is not a valid one.
 */
public class AutoTransitionRoutine extends AbstractRoutine<MutableBoolean> {

    private static final Log LOG = LogFactory.getLog(AutoTransitionRoutine.class);

    /**
     * Two accepted signatures: transition and issue key, or those plus a boolean force flag. The
     * transition slot has no fixed type because executeRoutine accepts either a name or a numeric
     * id.
     */
    private static final SILType[][] TYPES = {
            {null, TypeInst.STRING}, // two params: transition, issue key
            {null, TypeInst.STRING, TypeInst.BOOLEAN} // three params: transition, issue key, force flag
    };

    public AutoTransitionRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    public SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue silTransition = params.get(0);
        SILValue silIssueKey = params.get(1);        
        // Forcing is on only when the third argument is present and true; with two arguments the
        // transition always goes through validation.
        boolean forceTransition = (params.size() == 3) && params.get(2).toBoolValue();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Executing autotransition(%s, %s) %s force",
                    silTransition != null ? silTransition.toString() : "-",
                    silIssueKey != null ? silIssueKey.toString() : "-",
                    forceTransition ? "" : "no"));
        }

        // Both the Java reference and the SIL null value are checked, so a missing or null
        // argument ends with false before any lookup.
        if (silTransition == null || silIssueKey == null || silTransition.isNull() || silIssueKey.isNull()) {
            LOG.warn("Cannot execute autotransition(), one of the parameters is null");
            return SILValueFactory.bool(false);
        }

        // When this trace flag is not set, nothing is done now: a TransitionPostAction carrying
        // key, transition and force flag is queued, and the true returned only means it was
        // queued. Everything below runs only when the flag is set.
        if (TraceFlags.isNotSet("sil.autotransition.old")) {
            LOG.debug("Will execute autotransition on post-action");
            PostActionsHolder.addPostponedAction(
                    new TransitionPostAction(
                            silIssueKey.toStringValue(),
                            silTransition.toStringValue(),
                            forceTransition
                    )
            );
            return SILValueFactory.bool(true);
        }

        String issueKey = StringUtils.trim(silIssueKey.toStringValue());

        if (issueKey == null) {
            LOG.error("No ISSUE KEY provided.");
            return SILValueFactory.bool(false);
        }

        IssueVariableResolver ivr = null;

        // Only an IssueVariableResolver can supply cached issues; any other resolver ends the
        // routine with false.
        if (context.getVariableResolver() instanceof IssueVariableResolver) {
            ivr = (IssueVariableResolver) context.getVariableResolver();
        }

        if (ivr == null) { // should never happen!
            LOG.error("Internal: Unknown variable resolver ?!?");
            return SILValueFactory.bool(false);
        }

        // The resolver's cached object is tried first; the issue manager lookup runs only when
        // that returns null, and if both miss the routine returns false.
        MutableIssue issue = ivr.getCachedIssue(issueKey);
        if (issue == null) { // if issue is not in cache (on create issue, it is)
            issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        }

        if (issue == null) {
            LOG.error(String.format("No ISSUE ! [%s]. Issue is in creation ?", issueKey));
            return SILValueFactory.bool(false);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Issue status is %s", issue.getStatusObject().getId()));
        }
        // b - get WF by Issue
        JiraWorkflow wf = null;
        // Any Throwable from the issue-based lookup is swallowed so the fallback below can try the
        // project and issue type pair instead.
        try {
            wf = JiraManagers.getWorkflowManager().getWorkflow(issue);
        } catch (Throwable t) {
            LOG.debug ("WF is null, maybe not saved yet, let's try to determine what WF to use");
        }

        // Fallback lookup by project id and issue type id, used only when both are known; if it
        // also yields nothing the routine returns false.
        if (wf == null && (issue.getProjectObject()!=null) && (issue.getIssueTypeObject() != null)) {
            wf = JiraManagers.getWorkflowManager()
                .getWorkflow(issue.getProjectObject().getId(),issue.getIssueTypeObject().getId());
        }

        if (wf == null) {
            LOG.error("Could not autotransition, no workflow (yet!)");
            return SILValueFactory.bool(false);
        }

        // c - get valid transitions for WF by Issue's current status (jira issue's current status)
        List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();

        // Candidates are the transitions leaving the step linked to the issue's current status,
        // followed by the workflow's global transitions, so a step transition wins when a name or
        // id appears in both.
        List<ActionDescriptor> localActions = wf.getLinkedStep(issue.getStatusObject()).getActions();
        if (localActions != null) {
            actions.addAll(localActions);
        }

        List globalActions = wf.getDescriptor().getGlobalActions();
        if (globalActions == null || globalActions.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                String msg = String.format("No global actions found for workflow %s", wf.getName());
                LOG.debug(msg);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                String msg = String.format("Searching in the global actions, %s actions found for workflow %s",
                        globalActions.size(), wf.getName());
                LOG.debug(msg);
            }
            actions.addAll(globalActions);
        }

        // get the transition by either name or by transition ID
        ActionDescriptor actionDescriptor = null;

        // Name matching is exact and case-sensitive, applies only to string arguments, and takes
        // the first match in list order.
        if (silTransition.getType() == TypeInst.STRING) {
            String action = silTransition.toStringValue();
            for (ActionDescriptor ad : actions) {
                if (ad.getName().equals(action)) {
                    actionDescriptor = ad;
                    break;
                }
            }
        }

        // If no name matched, the argument is read as an id: a number is truncated (31.7 becomes
        // 31) and a string is parsed with -1 as fallback, so "31" finds transition 31 while "Done"
        // gives -1 and skips the id search.
        if (actionDescriptor == null) {
            int transitionId = -1;
            if (silTransition.getType().equals(TypeInst.NUMBER)) {
                transitionId = Double.valueOf(silTransition.toDoubleValue()).intValue();
            } else if (silTransition.getType().equals(TypeInst.STRING)) {
                transitionId = StringUtils.intValue(silTransition.toStringValue(), -1);
            }

            if (transitionId != -1) {
                for (ActionDescriptor ad : actions) {
                    if (ad.getId() == transitionId) {
                        actionDescriptor = ad;
                        break;
                    }
                }
            }
        }
        // check extracted transition.
        if (actionDescriptor == null) {
            LOG.error("Transition not found. Cannot execute autotransition().");
            return SILValueFactory.bool(false);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Actual autotransition parameters (%d (%s), %s)",
                    actionDescriptor.getId(), actionDescriptor.getName(), issue.getKey()));
        }

        // extracted the transition, executed.
        boolean executed = false;
        // The forced path drives the workflow through WorkflowTransitionUtil; the normal path
        // validates through the issue service as the current user first.
        if (forceTransition) {
            executed = executeForcedTransition(actionDescriptor, issue);
        } else {
            executed = executeTransition(actionDescriptor, issue);
        }
        
        // If we have executed the transition now, replace the issue status with
        // the correct id without triggering events.

        StepDescriptor currentStep = getStepDescriptor(wf, actionDescriptor.getUnconditionalResult().getStep());
        // The target step and its workflow status come from the transition's unconditional result,
        // and the Jira status from that step's metadata; these are worked out even when the
        // transition did not run.
        String statusWF = actionDescriptor.getUnconditionalResult().getStatus();
        Status jiraStatus = getJiraStatusId(currentStep);

        if (executed) {
            try {
                // On a forced run the stored current-step row is rewritten to the target step and
                // status, so the stored workflow state points at the step the transition leads to.
                if (forceTransition) {
                    saveCurrentWorkflowStep(issue, statusWF, currentStep);

                }
                // The status is set on the resolver's issue object, which is not the freshly
                // loaded copy the transition ran on, so the script's own view shows the new
                // status.
                issue.setStatusId(jiraStatus.getId());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("New Issue status %s (name:%s), status WF : %s",
                            jiraStatus.getId(), jiraStatus.getName(), statusWF));
                }

                // With a DefaultIssueVariableResolver the updated issue is registered with it
                // instead of being saved here; with any other resolver it is written and reindexed
                // at once.
                if (ivr instanceof DefaultIssueVariableResolver) {
                    ((DefaultIssueVariableResolver) ivr).registerUpdatedIssue(new SILIssue(issue));
                } else {
                    IssueUtils.updateAndReindex(issue);
                }
            } catch (Throwable t) {
                // Any failure while saving the step or status is only logged; the return value
                // still reflects whether the transition itself ran.
                LOG.error("Moochis", t);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Autotransition completed, return code is %b, issue status %s",
                    executed, issue.getStatusObject().getId()));
        }
        return SILValueFactory.bool(executed);
    }

    /**
     * Linear search of the workflow's steps by id; returns null when no step has that id.
     */
    private StepDescriptor getStepDescriptor(JiraWorkflow wf, int step) {
        List steps = wf.getDescriptor().getSteps();

        for (Object stepObject : steps) {
            StepDescriptor sd = (StepDescriptor) stepObject;
            if (sd.getId() == step) {
                return sd;
            }
        }
        return null;
    }

    /**
     * Reads the step's jira.status.id meta attribute and resolves it through the constants
     * manager; a step without meta attributes yields null, and a missing attribute is passed on as
     * a null id.
     */
    private Status getJiraStatusId(StepDescriptor stepDescriptor) {

        Map<?,?> metaAttributes = stepDescriptor.getMetaAttributes();

        if (metaAttributes != null) {
            Object value = metaAttributes.get("jira.status.id");
            String statusId = (value != null) ? value.toString() : null;

            return ComponentAccessor.getConstantsManager().getStatusObject(statusId);
        }

        return null;
    }

    /**
     * Code for executing through validation.
     *
     *
     * @param transition action to be performed
     * @param cloneIssue issue whose key identifies the issue to transition
     * @return true or false
     */
    private boolean executeTransition(ActionDescriptor transition, MutableIssue cloneIssue) {

        // The issue is reloaded by key so validation and transition work on the stored issue
        // rather than the resolver's object passed in.
        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(cloneIssue.getKey());

        ApplicationUser currUser = JiraManagers.getJiraAuthenticationContext().getUser();

        IssueInputParameters ip = new IssueInputParametersImpl();

        IssueService issueService = JiraManagers.getIssueService();
        // Empty input parameters are passed, so the transition sets no field values of its own;
        // without a logged-in user a null user is passed.
        IssueService.TransitionValidationResult validationResult =
                issueService.validateTransition(currUser != null ? currUser.getDirectoryUser() : null, issue.getId(), transition.getId(), ip);

        if (!validationResult.isValid()) {
            LOG.error(String.format("Autotransition validation failed: %s", validationResult.getErrorCollection()));
            return false;
        }
        LOG.debug("Autotransition validation ok.");

        // Indexing is switched on for the transition if it was off and restored in the finally
        // block, so an exception thrown by transition cannot leave it on; failures to toggle it
        // are only logged.
        boolean wasIndexing = ImportUtils.isIndexIssues();
        if (!wasIndexing) {
            try {
                LOG.debug("Setting indexing true");
                ImportUtils.setIndexIssues(true);
            } catch (Exception e) {
                LOG.warn("Could not set indexing true.", e);
            }
        }

        IssueService.IssueResult transitionResult = null;
        try {
            transitionResult =
                issueService.transition(currUser != null ? currUser.getDirectoryUser() : null, validationResult);

        } finally {
            if (!wasIndexing) {
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Setting indexing back to %s", wasIndexing));
                    }
                    ImportUtils.setIndexIssues(wasIndexing);
                } catch (Exception e) {
                    LOG.warn(String.format("Could not set indexing back to %s.", wasIndexing), e);
                }
            }
        }

        // A null or invalid result after successful validation still counts as failure and returns
        // false.
        if ((transitionResult == null) || (!transitionResult.isValid())) {
            LOG.error(String.format("Autotransition passed validation but failed execution: %s",
                    transitionResult != null ? transitionResult.getErrorCollection() : "NULL RESULT?!?"));
            return false;
        }

        LOG.debug("Autotransition executed.");
        return true;
    }

    /**
     * Code for executing a forced transition.
     *
     * @param transition action to be performed
     * @return true or false
     */
    private boolean executeForcedTransition(ActionDescriptor transition, MutableIssue cloneIssue) {

        // Reloaded by key as in executeTransition; the action id must be set before setParams,
        // since getTransitionParameters asks the utility whether that action has a screen.
        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(cloneIssue.getKey());
        ApplicationUser currUser = JiraManagers.getJiraAuthenticationContext().getUser();

        WorkflowTransitionUtil wrkfTU = (WorkflowTransitionUtil) JiraUtils.loadComponent(WorkflowTransitionUtilImpl.class);
        wrkfTU.setIssue(issue);
        wrkfTU.setUserkey(currUser != null ? currUser.getKey() : null);
        wrkfTU.setAction(transition.getId());

        wrkfTU.setParams(getTransitionParameters(wrkfTU, issue));

        // validate and progress are both checked, and an error from either returns false; both
        // failures log the same message.
        ErrorCollection errColl = wrkfTU.validate();
        if (errColl.hasAnyErrors()) {
            LOG.error("Validation failed. Autotransition not executed.");
            return false;
        }

        errColl = wrkfTU.progress();
        if (errColl.hasAnyErrors()) {
            LOG.error("Validation failed. Autotransition not executed.");
            return false;
        }
        LOG.debug("Autotransition executed.");
        return true;
    }

    /**
     * Writes straight to the OSCurrentStep entity of the issue's workflow entry through the
     * default delegator. Only the first row found is updated; with none, an error is logged and
     * nothing changes. Entity errors propagate to the catch in executeRoutine.
     */
    private void saveCurrentWorkflowStep(MutableIssue cloneIssue, String status, StepDescriptor stepdescr) throws GenericEntityException {
        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(cloneIssue.getKey());
        GenericDelegator genericDelegator = GenericDelegator.getGenericDelegator("default");
        //Get the old OS Current Step value
        Collection wfCurrentStepCollection = genericDelegator.findByAnd("OSCurrentStep",
                EasyMap.build("entryId", issue.getWorkflowId()));

        if ((wfCurrentStepCollection != null) && (wfCurrentStepCollection.size() > 0)) {
            GenericValue wfCurrentStep = (GenericValue) wfCurrentStepCollection.iterator().next();
            wfCurrentStep.set("stepId", stepdescr.getId());
            wfCurrentStep.set("status", status);
            wfCurrentStep.store();
        } else {
            LOG.error(String.format("No current step detected for Issue >>%s<<", issue.getKey()));
        }
        return;
    }

    /**
     * Builds the parameter map from the transition screen: every field shown for this issue on
     * each tab fills in its current value from the issue, so the forced transition submits the
     * existing values. Without a screen the map stays empty.
     */
    private Map getTransitionParameters(WorkflowTransitionUtil workflowTransitionUtil, Issue issue) {
        final Map workflowTransitionParams = new HashMap();
        if (workflowTransitionUtil.hasScreen()) {
            for (Object tabObject : workflowTransitionUtil.getFieldScreenRenderer().getFieldScreenRenderTabs()) {
                FieldScreenRenderTab fieldScreenRenderTab = (FieldScreenRenderTab) tabObject;
                for (Object layoutItemObject : fieldScreenRenderTab.getFieldScreenRenderLayoutItemsForProcessing()) {
                    FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = (FieldScreenRenderLayoutItem) layoutItemObject;
                    if (fieldScreenRenderLayoutItem.isShow(issue)) {
                        OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                        orderableField.populateFromIssue(workflowTransitionParams, issue);
                    }
                }
            }
        }

        return workflowTransitionParams;
    }

    @Override
    public String getParams() {
        // Signature shown to script authors; the optional third argument is the force flag read in
        // executeRoutine.
        return "(transition, issueKey[, skipStateCheck])";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        // The result is true when the transition ran or was queued as a post-action, and false on
        // every early exit or failed run.
        return TypeInst.BOOLEAN;
    }
}
