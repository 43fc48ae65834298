package com.dorrizo.jira.commons.jira.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.JiraWorkflowDTO;
import com.atlassian.jira.workflow.WorkflowDescriptorStore;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Workflow utilities.
 *
 */
@SuppressWarnings("deprecation")
public final class WorkflowUtils {

	private static final Log LOG = LogFactory.getLog(WorkflowUtils.class);

	private WorkflowUtils() {
	}

	/**
	 * Gets the workflow scheme id.
	 *
	 * @param project the project
	 * @param workflow the workflow
	 * @param issueTypeId the issue type id
	 * @param templateIssue the template issue
	 * @return the workflow scheme id
	 * @throws JiraOperationException
	 *             in case of any problem
	 */
	public static Long getWorkflowSchemeId(Project project, String workflow, String issueTypeId,
			MutableIssue templateIssue) {
		// Lookup order: named scheme, the template issue's workflow id, project and issue type, a
		// scan of associated schemes, then the default scheme.
		try {
			if (workflow != null) {
				// A name that matches no scheme returns null here, without trying the later steps.
				return getWorkflowSchemeId(workflow);
			}
			if (templateIssue != null && templateIssue.getWorkflowId() != null) {
				return getWorkflowSchemeId(templateIssue.getProjectObject() != null ? templateIssue.getProjectObject() : project,
						null, templateIssue.getIssueTypeObject() != null ? templateIssue.getIssueTypeObject().getId() : issueTypeId,
						null);
			}
			// A null project throws here, and the outer catch wraps that in
			// JiraOperationException.
			Long ret = getWorkflowSchemeId(project, issueTypeId);
			if (ret != null) {
				return ret;
			}
			try {
				if (project != null) {
					Collection<Scheme> coll = JiraManagers.getWorkflowSchemeManager().getAssociatedSchemes(true);
					for (Scheme scheme : coll) {
						// A scheme with no type or type "0" matches any issue type. When
						// issueTypeId is null, every scheme is considered.
						if (issueTypeId != null && scheme.getType() != null
								&& !"0".equals(scheme.getType())) {
							if (!scheme.getType().equals(issueTypeId)) {
								continue;
							}
						}
						List<Project> prjs = JiraManagers.getWorkflowSchemeManager().getProjects(scheme);
						if (prjs != null) {
							for (Project p : prjs) {
								// The first scheme linked to the project wins, so iteration order
								// decides between several matches.
								if (project.getId().equals(p.getId())) {
									return scheme.getId();
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any failure in the scan falls through to the default scheme.
				LOG.warn(
						"If on JIRA 3.x, we will fail shortly after this. We cannot determine the workflow.");
			}
			return JiraManagers.getWorkflowSchemeManager().getDefaultSchemeObject().getId();
		} catch (Exception ex) {
			final String msg = String.format("Cannot determine workflow >>%s<<, error was %s",
					workflow, ex);
			LOG.error(msg);
			// Every failure reaches callers as JiraOperationException, with the cause attached.
			throw new JiraOperationException(msg, ex);
		}
	}

	/**
	 * Gets the workflow scheme id.
	 *
	 * @param workflow the workflow
	 * @return the workflow scheme id
	 */
	public static Long getWorkflowSchemeId(String workflow) {
		if (workflow == null) {
			return null;
		}
		// An unknown name is logged as an error, but the method returns null instead of throwing.
		Scheme sch = JiraManagers.getWorkflowSchemeManager().getSchemeObject(workflow);
		if (sch == null) {
			final String msg = String.format("Cannot determine workflow >>%s<<", workflow);
			LOG.error(msg);
		}
		return sch != null ? sch.getId() : null;
	}

	/**
	 * Gets the workflow scheme id.
	 *
	 * @param project the project
	 * @param issueTypeId the issue type id
	 * @return the workflow scheme id
	 */
	public static Long getWorkflowSchemeId(Project project, String issueTypeId) {
		JiraWorkflow jwf = JiraManagers.getWorkflowManager().getWorkflow(project.getId(), issueTypeId);
		if (jwf == null) {
			// Without a workflow for this project and issue type, the default workflow's name is
			// matched instead.
			jwf = JiraManagers.getWorkflowManager().getDefaultWorkflow();
		}
		List<WorkflowDescriptorStore> stores = JiraManagers.getWorkflowDescriptorStoreList();
		if (stores != null && stores.size() > 0) {
			for (WorkflowDescriptorStore store : stores) {
				List<JiraWorkflowDTO> l = store.getAllJiraWorkflowDTOs();
				if (l != null) {
					for (JiraWorkflowDTO dto : l) {
						// Workflows are matched by name across all descriptor stores, and the
						// first store with a match decides the id.
						if (dto.getName().equals(jwf.getName())) {
							return dto.getId();
						}
					}
				}
			}
		}
		// Null when no store holds a workflow with that name.
		return null;
	}

	/**
	 * Return name of the workflow scheme.
	 * 
	 * @param id workflow id.
	 * @return name of the workflow.
	 * @throws JiraOperationException
	 *             in case of any problem.
	 * @deprecated use {@link #getWorkflowSchemeName(Issue)}
	 */
	@Deprecated
	public static String getWorkflowSchemeName(Long id) {
		// A null id yields null, as does an id with no scheme.
		if (id == null) {
			return null;
		}
		try {
			Scheme ws = JiraManagers.getWorkflowSchemeManager().getSchemeObject(id);
			if (ws == null) {
				return null;
			}
			return ws.getName();
		} catch (Exception ex) {
			final String msg = String.format("Cannot determine workflow with id >>%s<<, error was %s",
					id, ex);
			LOG.error(msg);
			throw new JiraOperationException(msg, ex);
		}
	}

	
	/**
	 * Return name of the workflow scheme.
	 * 
	 *
	 * @param issue the issue
	 * @return name of the workflow.
	 * @throws JiraOperationException
	 *             in case of any problem.
	 */
	public static String getWorkflowSchemeName(Issue issue) {
		if (issue == null) {
			return null;
		}
		try {
			JiraWorkflow ws = JiraManagers.getWorkflowManager().getWorkflow(issue);
			if (ws == null) {
				return null;
			}
			return ws.getName();
		} catch (Exception ex) {
			final String msg = String.format("Cannot determine workflow for issue >>%s<<, error was %s",
					issue, ex);
			LOG.error(msg);
			throw new JiraOperationException(msg, ex);
		}
	}
}
