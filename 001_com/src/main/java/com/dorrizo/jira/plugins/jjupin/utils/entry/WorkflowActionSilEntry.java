/*
 * Describes a workflow transition program for usage reporting by holding the workflow and the
 * action descriptor it is attached to. Unlike the other entries, the program type is supplied by
 * the caller, so one class can stand for several kinds of transition programs. Equality and
 * hashing combine the base state with the workflow and the descriptor as judged by their own
 * equals and hashCode.
 */
package com.dorrizo.jira.plugins.jjupin.utils.entry;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.jira.commons.usage.type.WorkflowAction;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Objects;

public class WorkflowActionSilEntry extends SilEntry implements WorkflowAction {

    private JiraWorkflow wf;

    private ActionDescriptor ad;

    public WorkflowActionSilEntry(JiraWorkflow wf, ActionDescriptor ad, SilProgramType type) {
        // The caller picks the program type, which the base entry keeps and includes in its own
        // equality check.
        super(type);
        this.wf = wf;
        this.ad = ad;
    }

    public JiraWorkflow getWf() {
        return wf;
    }

    public ActionDescriptor getAd() {
        return ad;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WorkflowActionSilEntry that = (WorkflowActionSilEntry) o;

        // Both references may be null; Objects.equals treats two nulls as equal, matching the zero
        // hash used for null below.
        return Objects.equals(ad, that.ad) &&
                Objects.equals(wf, that.wf);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (wf != null ? wf.hashCode() : 0);
        result = 31 * result + (ad != null ? ad.hashCode() : 0);
        return result;
    }
}
