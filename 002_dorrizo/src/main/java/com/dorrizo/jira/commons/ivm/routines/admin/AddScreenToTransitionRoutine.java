/*
 * Sets the screen shown by one workflow transition, chosen by transition name or id. It validates
 * the three names, gets a clone of the workflow and refuses system workflows. The screen is then
 * found by exact name. An active workflow is edited through its draft: an existing draft is
 * reused, otherwise a new draft is created and published after the change. The transition is
 * updated and the workflow saved. Lookup failures throw SILException, and save failures return
 * false.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom function that sets the screen shown for a workflow transition.
 */
public class AddScreenToTransitionRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG = LogFactory.getLog(AddScreenToTransitionRoutine.class);

    private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;
    private static final SILType[] TYPES = new SILType[] { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING };

    public AddScreenToTransitionRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue silWorkflow = params.get(0);
        SILValue silTransition = params.get(1);
        SILValue silScreen = params.get(2);

        String workflowName = StringUtils.trim(silWorkflow.toStringValue());
        if (workflowName == null) {
            String msg = "No workflow name provided.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        String transition = StringUtils.trim(silTransition.toStringValue());
        if (transition == null) {
            String msg = "No transition provided.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        String screen = StringUtils.trim(silScreen.toStringValue());
        if (screen == null) {
            String msg = "No screen provided.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        LOG.debug(String.format("Executing addScreenToTransition for workflow %s, transition %s and screen %s",
                workflowName, transition, screen));

        WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
        // A clone is edited so the stored workflow is changed only by the later updateWorkflow
        // call.
        JiraWorkflow wf = workflowManager.getWorkflowClone(workflowName);

        if (wf == null) {
            String msg = String.format("Workflow %s not found.", workflowName);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // A system workflow is rejected with a warning and false, not an exception.
        if (wf.isSystemWorkflow()) {
            LOG.warn("You cannot edit the system workflow.");
            return SILValueFactory.bool(false);
        }

        FieldScreenManager fieldScreenManager = ComponentAccessor.getFieldScreenManager();
        FieldScreen fieldScreen = null;
        Collection<FieldScreen> fieldScreens = fieldScreenManager.getFieldScreens();

        // The labelled break leaves both the if and the loop at the first exact, case-sensitive
        // name match.
        findScreen:
            if (fieldScreens != null) {
                for (FieldScreen fs : fieldScreens) {
                    if (screen.equals(fs.getName())) {
                        fieldScreen = fs;
                        break findScreen;
                    }
                }
            }

        if (fieldScreen == null) {
            String msg = String.format("Screen %s not found. Cannot execute addScreenToTransition().",
                                        screen);
            LOG.error(msg);
            throw new SILException(msg);
        }

        ApplicationUser currentUser = CurrentUserHelper.getLoggedInUser();

        boolean publishDraft = false;
        
        // An existing draft is reused and left unpublished. Only a draft created here is flagged
        // for publishing, so a draft someone else started is not pushed live.
        if (wf.isActive()) {
            JiraWorkflow draftWF = workflowManager.getDraftWorkflow(workflowName);

            if (draftWF != null)
                wf = draftWF;
            else {
                wf = workflowManager.createDraftWorkflow(currentUser, workflowName);

                publishDraft = true;
            }
        }

        // Throws if no transition matches; a draft created above is then deleted.
        try {
            // The raw SIL value is passed so the helper can try a name match first and an id match
            // second.
            addScreenToTransition(wf, fieldScreen, silTransition);
        } catch (SILException ex) {
            // Only a draft created by this call is deleted when no transition matches; a
            // pre-existing draft is kept.
            if (publishDraft)
                workflowManager.deleteDraftWorkflow(workflowName);
            throw ex;
        }

        try {
            // The save must come before overwriteActiveWorkflow, which publishes the saved draft.
            // If either step throws, false is returned and the newly created draft is not deleted.
            workflowManager.updateWorkflow(currentUser, wf);
            if (publishDraft)
                workflowManager.overwriteActiveWorkflow(currentUser, workflowName);
        } catch (Exception ex) {
            LOG.error(String.format("Exception while updating workflow %s: %s", workflowName, ex));
            return SILValueFactory.bool(false);
        }
        
        return SILValueFactory.bool(true);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(workflow, transition, screen)";
    }

    /**
     * The name match wins over the id match. For example, the string "21" first looks for a
     * transition named "21". If none exists, it is parsed and matched against id 21. If neither
     * matches, SILException is thrown.
     */
    private void addScreenToTransition(JiraWorkflow wf, FieldScreen fieldScreen, SILValue silTransition) {
        Collection<ActionDescriptor> actions = wf.getAllActions();

        ActionDescriptor actionDescriptor = null;

        findByName:
        if (silTransition.getType() == TypeInst.STRING) {
            String action = StringUtils.trim(silTransition.toStringValue());
            for (ActionDescriptor ad : actions) {
                if (ad.getName().equals(action)) {
                    actionDescriptor = ad;

                    setActionScreen(ad, fieldScreen);

                    break findByName;
                }
            }
        }

        findById:
        if (actionDescriptor == null) {
            int transitionId = -1;
            // The NUMBER branch is only reached when the value's type is NUMBER, although TYPES
            // declares this argument as STRING.
            if (silTransition.getType() == TypeInst.NUMBER)
                transitionId = Double.valueOf(silTransition.toDoubleValue()).intValue();
            else if (silTransition.getType() == TypeInst.STRING)
                transitionId = StringUtils.intValue(StringUtils.trim(silTransition.toStringValue()), -1);

            // -1 stands for "no usable id", so text that does not parse skips the id search and
            // leads to the not-found error.
            if (transitionId != -1) {
                for (ActionDescriptor ad : actions) {
                    if (ad.getId() == transitionId) {
                        actionDescriptor = ad;

                        setActionScreen(ad, fieldScreen);

                        break findById;
                    }
                }
            }
        }

        if (actionDescriptor == null) {
            String msg = String.format("Transition %s not found. Cannot execute addScreenToTransition().",
                                       silTransition.toStringValue());
            LOG.error(msg);
            throw new SILException(msg);
        }
    }

    /**
     * The screen id is written both as the action's view and as the "jira.fieldscreen.id" meta
     * attribute.
     */
    private void setActionScreen(ActionDescriptor ad, FieldScreen fieldScreen) {
        String screenId = fieldScreen.getId().toString();
        ad.setView(screenId);
        ad.getMetaAttributes().put("jira.fieldscreen.id", screenId);
    }
}
