/*
 * Moves a Jira issue through one workflow transition, named by the caller or given as its numeric
 * id, as a post action. setup hands in a collection of issues; execute looks in it for the issue
 * key first and only then loads the issue from the issue manager. execute then finds the issue's
 * workflow, gathers the current step's actions followed by the global actions, and picks the
 * transition by exact name, then by id. The inner Runnable runs on the calling thread. It sets the
 * logged-in user, activates the workflow entry if needed, and either validates and transitions
 * through IssueService or forces the transition through WorkflowTransitionUtil. On success it sets
 * the status mapped to the target step and stores the issue; a forced run also rewrites the
 * OSCurrentStep row.
 */
package com.dorrizo.jira.commons.ivm.postactions;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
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
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.PostSilAction;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.SILException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Class that handles Autotransition Post Action logic.
 */
public class TransitionPostAction implements PostSilAction {

    private static final Log LOG = LogFactory.getLog(TransitionPostAction.class);

    /**
     * Key of the issue on which the transition is applied.
     */
    private String issueKey;

    /**
     * Transition to be executed. This can be either the string name or a numeric value
     * that is the ID of the actual transition.
     */
    private String transition;

    /**
     * Whether the transition is forced through the workflow transition utility
     * instead of going through the issue service.
     */
    private boolean force;
    /**
     * Issues handed in by setup and searched by key before any database load; stays null if setup
     * is never called, in which case the issue is always loaded by key.
     */
    private Collection<SILIssue> providedIssues;

    /**
     * Nothing is checked here: a null key or transition only shows up when execute logs a warning
     * and returns without acting.
     */
    public TransitionPostAction(String issueKey, String transition, boolean force) {
        this.issueKey = issueKey;
        this.transition = transition;
        this.force = force;
    }

    @Override
    public void setup(Collection<SILIssue> issues) {
        // Keeps the caller's collection reference as is, so execute sees whatever the collection
        // holds when it runs, not when setup was called.
        providedIssues = issues;
    }

    @Override
    public void execute() throws SILException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Executing autotransition(%s, %s) %s force",
                    transition, issueKey, (force == true) ? "yes" : "no"));
        }

        // Both values are needed: the key to find the issue, the transition to pick the action.
        // Returning quietly keeps the surrounding action flow going.
        if (transition == null || issueKey == null) {
            LOG.warn("Cannot execute autotransition(), one of the parameters is null");
            return;
        }

        // The issue object from the provided collection is preferred, so the transition, the
        // status change and the copy-back all act on that same object rather than on a fresh load.
        MutableIssue issue = findIssueInProvidedOnes();
        if (issue == null) {
            issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        }
        if (issue == null) {
            LOG.error(String.format("No ISSUE ! [%s]. Issue is in creation ?", issueKey));
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Issue status is %s", issue.getStatusObject().getId()));
        }

        JiraWorkflow wf = null;

        // Any Throwable is swallowed here on purpose; a null or failed lookup falls through to the
        // project and issue type lookup below.
        try {
            wf = JiraManagers.getWorkflowManager().getWorkflow(issue);
        } catch (Throwable t) {
            //the workflow may not exist yet while the issue is being created,
            //so fall back to determining it from the project and issue type
            LOG.debug("WF is null, maybe not saved yet, let's try to determine what WF to use");
        }

        // Both project and issue type are required for this lookup; if either is missing the
        // method gives up at the next check.
        if (wf == null && issue.getProjectObject() != null && issue.getIssueTypeObject() != null) {
            wf = JiraManagers.getWorkflowManager().getWorkflow(
                    issue.getProjectObject().getId(), issue.getIssueTypeObject().getId());
        }

        if (wf == null) {
            LOG.error("Could not autotransition, no workflow (yet!)");
            return;
        }

        // Local actions go in before global ones, so when a step action and a global action share
        // a name, the step action wins the name search.
        List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
        List<ActionDescriptor> localActions = wf.getLinkedStep(issue.getStatusObject()).getActions();
        if (localActions != null) {
            actions.addAll(localActions);
        }

        List globalActions = wf.getDescriptor().getGlobalActions();
        if (globalActions != null && !globalActions.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                String msg = String.format("Searching in the global actions, %s actions found for workflow %s",
                        globalActions.size(), wf.getName());
                LOG.debug(msg);
            }
            actions.addAll(globalActions);
        } else {
            if (LOG.isDebugEnabled()) {
                String msg = String.format("No global actions found for workflow %s",
                        wf.getName());
                LOG.debug(msg);
            }
        }

        ActionDescriptor actionDescriptor = null;
        for (ActionDescriptor action : actions) {
            // Matching is exact and case-sensitive, and the first match in list order is taken.
            if (action.getName().equals(transition)) {
                actionDescriptor = action;
                break;
            }
        }

        //if again could not find actionDescriptor, look for it by id
        //this should be done as a last resort, if users explicitly use ID,
        //maybe they have a reason
        if (actionDescriptor == null) {
            // The numeric fallback runs only after no name matched. Example: transition "31" with
            // no action named "31" selects the action whose id is 31. A result of -1 skips the id
            // search entirely.
            int transitionId = StringUtils.intValue(transition, -1);
            if (transitionId != -1) {
                for (ActionDescriptor action : actions) {
                    if (action.getId() == transitionId) {
                        actionDescriptor = action;
                        break;
                    }
                }
            }
        }

        if (actionDescriptor == null) {
            LOG.error("Transition not found. Cannot execute autotransition().");
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Actual autotransition parameters (%d (%s), %s)",
                    actionDescriptor.getId(), actionDescriptor.getName(), issue.getKey()));
        }

        ApplicationUser currentUser = null;

        // The user is read here, before the runnable sets it as the logged-in user, so the
        // transition runs as whoever was logged in when execute was called, possibly null.
        currentUser = CurrentUserHelper.getLoggedInUser();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Autotransitioning by user %s",
                    (currentUser != null) ? currentUser.getName() : "null"));
        }

        // run() is called directly, so the transition finishes before execute returns, and any
        // unchecked exception from it reaches the caller of execute.
        AutoThread autoobject = new AutoThread(issue, actionDescriptor, wf, currentUser);
        LOG.debug("Will run on the same thread");
        autoobject.run();
    }

    private MutableIssue findIssueInProvidedOnes() {
        if (providedIssues == null) {
            return null;
        }
        for (SILIssue iss : providedIssues) {
            if (iss == null) {
                continue;
            }
            if (issueKey.equals(iss.getKey())) {
                return iss.getIssue();
            }
        }
        return null;
    }

    /**
     * A non-static inner class, so run reads the outer force flag and uses the outer helper
     * methods.
     */
    class AutoThread implements Runnable {

        private MutableIssue issue;
        private ActionDescriptor actionDescriptor;
        private JiraWorkflow wf;
        private ApplicationUser user;

        AutoThread(MutableIssue issue, ActionDescriptor actionDescriptor, JiraWorkflow wf, ApplicationUser user) {
            this.issue = issue;
            this.actionDescriptor = actionDescriptor;
            this.wf = wf;
            this.user = user;
        }

        @Override
        public void run() {
            // The authentication context is switched to the captured user and is not restored
            // afterwards; a null user is set as is.
            JiraManagers.getJiraAuthenticationContext().setLoggedInUser(user);

            WorkflowStore store = null;
            WorkflowEntry entry = null;

            try {
                // Failures while reading the store are logged only at debug level; the null checks
                // below then report the problem at error level.
                store = JiraManagers.getWorkflowManager().getStore();
                entry = store.findEntry(issue.getWorkflowId());
            } catch (Exception e) {
                LOG.debug("Got exception while getting wf entry", e);
            }
            if (entry != null && store != null) {
                // An entry that is not ACTIVATED is set to ACTIVATED before transitioning. A
                // failure to set it is logged, and the transition is still attempted.
                if (entry.getState() != WorkflowEntry.ACTIVATED) {
                    LOG.debug("WF Entry is still not ACTIVATED. We'll have to force it.");
                    try {
                        store.setEntryState(entry.getId(), WorkflowEntry.ACTIVATED);
                    } catch (StoreException e) {
                        LOG.error(e.getMessage(), e);
                    }
                } else {
                    LOG.debug("WF Entry is ACTIVATED. That's good!");
                }

            } else {
                LOG.error("Could not find/update workflow entry. If you're doing this on create, it will probably fail.");
            }

            boolean executed = false;
            // The forced path passes the captured user explicitly; the unforced path reads the
            // logged-in user inside executeTransition.
            if (force) {
                executed = executeForcedTransition(actionDescriptor, issue, user);
            } else {
                executed = executeTransition(actionDescriptor, issue);
                
                LOG.debug("Executed unforced transition. Copying back the values to current issue.");                
                // The issue is reloaded and its persisted values are copied into the in-memory
                // object, even when the transition failed, so the caller's object matches the
                // database.
                MutableIssue iss = JiraManagers.getIssueManager().getIssueObject(issue.getKey());
                IssueUtils.copyIssue(iss, issue);
            }

            // Only the unconditional result decides the target step and status; conditional
            // results of the action are not considered here.
            StepDescriptor currentStep = getStepDescriptor(wf, actionDescriptor.getUnconditionalResult().getStep());
            String statusWF = actionDescriptor.getUnconditionalResult().getStatus();
            // Example: if the target step's meta attributes map jira.status.id to "3", the issue
            // status is set to the Status with id "3".
            Status jiraStatus = getJiraStatusId(currentStep);
            //let's save the issue with the correct status
            if (executed) {
                try {
                    // Only the forced path bypasses IssueService, so only there is the
                    // OSCurrentStep row moved to the target step by hand.
                    if (force) {
                        //the current workflow step is saved only for forced transitions
                        saveCurrentWorkflowStep(issue, statusWF, currentStep);
                    }
                    // Stored through the generic value directly, without going through the issue
                    // manager; a null generic value means nothing is persisted here.
                    issue.setStatusId(jiraStatus.getId());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("New Issue status %s (name:%s), status WF : %s",
                            issue.getStatusObject().getId(), issue.getStatusObject().getName(), statusWF));
                    }
                    GenericValue genericValue = issue.getGenericValue();
                    if (genericValue != null) {
                        genericValue.store();
                    }
                } catch (Throwable t) {
                    // Any Throwable during the status update is logged and not rethrown, so a
                    // failed save leaves the transition result unchanged.
                    LOG.error("Moochis", t);
                }

            }

            // Search caches are cleaned whatever the outcome, including when the transition was
            // not executed.
            IssueUtils.safelyCleanSearchCaches();
            
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Autotransition completed, return code is %b, issue status %s",
                executed, issue.getStatusObject().getId()));
            }
        }
    }

    /**
     * Linear search of the workflow's steps by id; returns null when no step has that id.
     */
    private StepDescriptor getStepDescriptor(JiraWorkflow wf, int step) {
        List steps = wf.getDescriptor().getSteps();
        for (Object item : steps) {
            StepDescriptor stepDescriptor = (StepDescriptor) item;
            if (stepDescriptor.getId() == step) {
                return stepDescriptor;
            }
        }
        return null;
    }

    /**
     * Reads the status id from the step's jira.status.id meta attribute; returns null when the
     * step has no meta attributes at all.
     */
    private Status getJiraStatusId(StepDescriptor stepDescriptor) {
        Map<?, ?> metaAttributes = stepDescriptor.getMetaAttributes();
        if (metaAttributes != null) {
            Object value = metaAttributes.get("jira.status.id");
            String statusId = (value != null) ? value.toString() : null;
            return ComponentAccessor.getConstantsManager().getStatusObject(statusId);
        }
        return null;
    }

    /**
     * Validates against empty input parameters, so no field values are supplied and only the
     * issue's stored values take part. Returns false on a validation or execution failure, true
     * otherwise.
     */
    private boolean executeTransition(ActionDescriptor transition, MutableIssue issue) {

        boolean executed = false;

        ApplicationUser currUser = CurrentUserHelper.getLoggedInUser();
        
        IssueInputParametersImpl impl = new IssueInputParametersImpl();
        
        IssueService issueService = ComponentAccessor.getIssueService();
        IssueService.TransitionValidationResult validationResult =
                issueService.validateTransition(
                    (currUser != null) ? currUser.getDirectoryUser(): null, issue.getId(), transition.getId(), impl);
        
        if (!validationResult.isValid()) {
            LOG.error(String.format("Autotransition validation failed: %s", validationResult.getErrorCollection()));
            return executed;
        }
        
        LOG.debug("Autotransition validation ok.");
        // Indexing is switched on only if it was off, and the finally block restores it only in
        // that same case, so an already-enabled setting is never touched.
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
            transitionResult = issueService.transition(
                (currUser != null) ? currUser.getDirectoryUser() : null, validationResult);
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
        
        // A transition can still fail after passing validation, for example in its post functions;
        // that case is logged separately and returns false.
        if (!transitionResult.isValid()) {
            LOG.error(String.format("Autotransition passed validation but failed execution: %s", transitionResult.getErrorCollection()));
            return executed;
        }        
        LOG.debug("Autotransition executed.");
        executed = true;
        return executed;
    }

    private boolean executeForcedTransition(ActionDescriptor transition, MutableIssue issue) {
        return executeForcedTransition(transition, issue, CurrentUserHelper.getLoggedInUser());
    }

    /**
     * Validates first and progresses only if validation has no errors. Either step's errors are
     * logged and turn into false without throwing.
     */
    private boolean executeForcedTransition(ActionDescriptor transition, MutableIssue issue, ApplicationUser currUser) {

        // progress the issue
        WorkflowTransitionUtil transitionUtil = (WorkflowTransitionUtil) JiraUtils.loadComponent(WorkflowTransitionUtilImpl.class);
        transitionUtil.setIssue(issue);
        if (currUser != null) {
            // Without a user no user key is set on the utility, and the transition proceeds with
            // whatever user the utility uses by default.
            transitionUtil.setUserkey(currUser.getKey());
        }
        transitionUtil.setAction(transition.getId());
        // Parameters come from the transition screen's fields, filled from the issue, so screen
        // validation sees current field values.
        transitionUtil.setParams(getTransitionParameters(transitionUtil, issue));

        // Validates that the issue can be progressed 
        // ex: will throw a validation exception if a required field is not populated
        ErrorCollection errColl = transitionUtil.validate();
        if (errColl.hasAnyErrors()) {
            LOG.error("Validation failed (validation). Autotransition not executed. Reasons follow.");
            logError(errColl);
            return false;
        }

        // Progresses the issue
        errColl = transitionUtil.progress();
        if (errColl.hasAnyErrors()) {
            LOG.error("Validation failed (progress). Autotransition not executed. Reasons follow.");
            logError(errColl);
            return false;
        }
        
        LOG.debug("Autotransition executed.");
        return true;
    }

    /**
     * Logs each field key with its message, one line per error, from the collection's error map.
     */
    private void logError(ErrorCollection errColl) {
        Map<String, String> errors = errColl.getErrors();
        for (Map.Entry<String, String> entry : errors.entrySet()) {
            LOG.error("Error:" + entry.getKey() + " Message:" + entry.getValue());
        }
    }

    /**
     * The issue is reloaded by key only to read its workflow entry id. The first OSCurrentStep row
     * found for that entry gets the new step id and status and is stored at once.
     */
    private void saveCurrentWorkflowStep(MutableIssue cloneIssue, String status, StepDescriptor stepdescr) throws GenericEntityException {

        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(cloneIssue.getKey());

        // Uses the entity delegator named "default" and queries the OSCurrentStep entity directly,
        // outside the workflow store.
        GenericDelegator genericDelegator = GenericDelegator.getGenericDelegator("default");
        Collection wfCurrentStepCollection = genericDelegator.findByAnd("OSCurrentStep",
                EasyMap.build("entryId", issue.getWorkflowId()));

        // Only the first row returned is updated. With no row, the mismatch is logged and the
        // status change still goes ahead in the caller.
        if (wfCurrentStepCollection != null && wfCurrentStepCollection.size() > 0) {
            GenericValue wfCurrentStep = (GenericValue) wfCurrentStepCollection.iterator().next();
            wfCurrentStep.set("stepId", stepdescr.getId());
            wfCurrentStep.set("status", status);
            wfCurrentStep.store();
        } else {
            LOG.error(String.format("No current step detected for Issue >>%s<<", issue.getKey()));
        }
    }

    /**
     * With no transition screen an empty map is returned. Otherwise, every field shown for this
     * issue on each tab writes its current issue value into the map.
     */
    private Map getTransitionParameters(WorkflowTransitionUtil workflowTransitionUtil, Issue issue) {
        Map workflowTransitionParams = new HashMap();

        // The transition screens may modify some of the fields, populate form parameters with the fields from the modified issue
        if (workflowTransitionUtil.hasScreen()) {
            final Iterator fieldScreenRenderTabIt = workflowTransitionUtil.getFieldScreenRenderer().getFieldScreenRenderTabs().iterator();
            while (fieldScreenRenderTabIt.hasNext()) {
                FieldScreenRenderTab fieldScreenRenderTab = (FieldScreenRenderTab) fieldScreenRenderTabIt.next();
                final Iterator fieldScreenRenderLayoutItemIt = fieldScreenRenderTab.getFieldScreenRenderLayoutItemsForProcessing().iterator();
                while (fieldScreenRenderLayoutItemIt.hasNext()) {
                    FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem = (FieldScreenRenderLayoutItem) fieldScreenRenderLayoutItemIt.next();
                    if (fieldScreenRenderLayoutItem.isShow(issue)) {
                        OrderableField orderableField = fieldScreenRenderLayoutItem.getOrderableField();
                        orderableField.populateFromIssue(workflowTransitionParams, issue);
                    }
                }
            }

        }

        return workflowTransitionParams;
    }
}
