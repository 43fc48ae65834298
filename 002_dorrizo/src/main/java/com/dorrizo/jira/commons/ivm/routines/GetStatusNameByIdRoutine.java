package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A routine for getting the name of a status by the status' identifier.
 * 
 * The routine needs to know the identifiers space to properly return a value:
 * the status is looked up among the statuses of the given issue's workflow.
 * 
 */
public class GetStatusNameByIdRoutine extends AbstractRoutine<MutableString> {

	/**
	 * Log for the class
	 */
	private static final Log LOG = LogFactory
			.getLog(GetStatusNameByIdRoutine.class);

	/**
	 * Types array definition. Must be defined prior to constructor call.
	 */
	private static SILType[] types = new SILType[] { TypeInst.STRING,
			TypeInst.STRING };

	/**
	 * Define new routine.
	 * 
	 * @param name
	 */
	public GetStatusNameByIdRoutine(String name) {
		// The two string parameters are the status id and then the issue key.
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext context,
			List<SILValue> params) {

		// The first argument is the status id to be searched for
		String statusId = params.get(0).toStringValue();
		if (statusId == null) {
			LOG.error("No status id provided");
		}

		// Only the issue key is trimmed. A status id with surrounding spaces matches no status.
		final String issueKey = StringUtils.trim(params.get(1).toStringValue());
		if (issueKey == null) {
			LOG.error("Null issue key provided!");
			return SILValueFactory.string();
		}
		final MutableIssue issue = JiraManagers.getIssueManager()
				.getIssueObject(issueKey);
		if (issue == null) {
			LOG.error(String.format(">>%s<< is not a valid issue key", issueKey));
			return SILValueFactory.string();
		}

		/*
		 * Look the status up among the statuses linked in the issue's workflow
		 */
		final WorkflowManager workflowManager = JiraManagers
				.getWorkflowManager();
		// Only statuses linked to this issue's workflow are searched. An id that exists elsewhere
		// but not in this workflow yields an empty string.
		final JiraWorkflow workflow = workflowManager.getWorkflow(issue);
		final List<Status> linkedStatusObjects = workflow
				.getLinkedStatusObjects();
		for (Status status : linkedStatusObjects) {
			// Ids are compared as exact strings, so "3" matches a status with id "3" but "03" does
			// not.
			if (status.getId().equals(statusId)) {
				return SILValueFactory.string(status.getName());
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(
					"No status with id %s found for the issue's %s workflow",
					statusId, issueKey));
		}
		// A status that is not found gives an empty string and is logged only at debug level.
		return SILValueFactory.string();
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

	@Override
	public String getParams() {
		return "(statusId, issueKey)";
	}

}
