package com.dorrizo.jira.plugins.jjupin.ui.viewer;

import com.atlassian.jira.workflow.JiraWorkflow;

/**
 * A workflow of the viewer's selection list, published or draft. The name a draft shows carries the
 * draft marker; pairs are ordered by workflow name, the published one before its draft.
 */
public class WorkflowDraftPair implements Comparable<WorkflowDraftPair> {

	private static final String DRAFT_MARKER = " (Draft)";

	private final JiraWorkflow workflow;
	private final boolean draft;

	public WorkflowDraftPair(JiraWorkflow workflow, boolean draft) {
		this.workflow = workflow;
		this.draft = draft;
	}

	/**
	 * The marker appended to a draft's name in the page, removed again to look the draft up.
	 */
	public static String getDraftConstName() {
		return DRAFT_MARKER;
	}

	public JiraWorkflow getWorkflow() {
		return workflow;
	}

	public boolean isDraft() {
		return draft;
	}

	/**
	 * The workflow's name, with the draft marker for a draft.
	 */
	public String getName() {
		return draft ? workflow.getName() + DRAFT_MARKER : workflow.getName();
	}

	@Override
	public int compareTo(WorkflowDraftPair o) {
		int c = workflow.getName().compareTo(o.workflow.getName());
		return c != 0 ? c : Boolean.compare(draft, o.draft);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WorkflowDraftPair && compareTo((WorkflowDraftPair) o) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * workflow.getName().hashCode() + (draft ? 1 : 0);
	}

	@Override
	public String toString() {
		return getName();
	}
}
