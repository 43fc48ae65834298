/*
 * Looks up the name of a workflow transition for a SIL script, from a workflow name and a numeric
 * transition id. executeRoutine checks both arguments and fetches the workflow through
 * JiraManagers' workflow manager. It then takes the workflow's OpenSymphony WorkflowDescriptor and
 * asks it for the action with that id. Each failed step logs an error and returns the no-argument
 * SILValueFactory.string() value instead of throwing.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetTransitionNameByIdRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(GetTransitionNameByIdRoutine.class);
	/**
	 * Parameter signature in call order: workflow name, then transition id. executeRoutine reads
	 * params by these positions.
	 */
	private static SILType[] types = { TypeInst.STRING /* workflow name */, TypeInst.NUMBER /* transition id */ };

	public GetTransitionNameByIdRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
		final SILValue workflowNameSilValue = params.get(0);
		final SILValue idSilValue = params.get(1);

		// Null arguments are rejected before any Jira call, so a missing value never reaches the
		// workflow manager.
		if (workflowNameSilValue.isNull()) {
			LOG.error("No workflow name provided.");

			return SILValueFactory.string();
		}

		if (idSilValue.isNull()) {
			LOG.error("No transition id provided.");

			return SILValueFactory.string();
		}

		final String workflowName = workflowNameSilValue.toStringValue();
		final JiraWorkflow workflow = JiraManagers.getWorkflowManager().getWorkflow(workflowName);
		if (workflow == null) {
			LOG.error(String.format("Could not get available transitions, no workflow with name: >>%s<<", workflowName));

			return SILValueFactory.string();
		}

		final WorkflowDescriptor descriptor = workflow.getDescriptor();
		if (descriptor == null) {
			LOG.error(String.format("Could not get available transitions, no workflow descriptor for workflow with name: >>%s<<", workflowName));

			return SILValueFactory.string();
		}

		// SIL numbers arrive as doubles, so the id is truncated toward zero before being narrowed
		// to int for getAction; for example 12.9 becomes 12.
		final long id = (long) idSilValue.toDoubleValue();
		final ActionDescriptor transition = descriptor.getAction((int) id);
		if (transition == null) {
			LOG.error(String.format("Could not find transition for id: >>%s<<", id));

			return SILValueFactory.string();
		}

		// Only a found action reaches this line; its name is wrapped as a SIL string.
		return SILValueFactory.string(transition.getName());
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

	@Override
	public String getParams() {
		return "(workflowName, id)";
	}
}
