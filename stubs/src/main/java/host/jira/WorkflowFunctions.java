// The host's workflow conditions and post-functions (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.WorkflowEntry;

/**
 * The conditions and post-functions that the host's workflows name, as Jira's own do their work: each reads the
 * issue from the transient variable "issue" and the caller (a user key) from the workflow context.
 */
public final class WorkflowFunctions {

	private WorkflowFunctions() {
	}

	static ApplicationUser caller(Map transientVars) {
		String key = ((WorkflowContext) transientVars.get("context")).getCaller();
		return key != null ? ComponentAccessor.getUserManager().getUserByKey(key) : null;
	}

	static User callerUser(Map transientVars) {
		ApplicationUser u = caller(transientVars);
		return u != null ? u.getDirectoryUser() : null;
	}

	/** The status the step the action leads to is linked to ("jira.status.id"). */
	static String targetStatus(Map transientVars) {
		WorkflowDescriptor d = (WorkflowDescriptor) transientVars.get("descriptor");
		int actionId = (Integer) transientVars.get("actionId");
		ActionDescriptor a = d.getAction(actionId) != null ? d.getAction(actionId) : d.getInitialAction(actionId);
		return (String) d.getStep(a.getUnconditionalResult().getStep()).getMetaAttributes().get("jira.status.id");
	}

	/** Stores the new issue, with the workflow entry and the status of the first step. */
	public static class IssueCreate implements FunctionProvider {
		@Override
		public void execute(Map transientVars, Map args, PropertySet ps) {
			MutableIssue issue = (MutableIssue) transientVars.get("issue");
			WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
			((Issues) ComponentAccessor.getIssueManager()).create(issue, entry.getId(), targetStatus(transientVars), callerUser(transientVars));
		}
	}

	/** Sets the issue's status to the one of the step the transition leads to. */
	public static class UpdateIssueStatus implements FunctionProvider {
		@Override
		public void execute(Map transientVars, Map args, PropertySet ps) {
			((MutableIssue) transientVars.get("issue")).setStatusId(targetStatus(transientVars));
		}
	}

	/** Sets a field of the issue ("field.name": resolution or assignee) to "field.value" (empty: none). */
	public static class UpdateIssueField implements FunctionProvider {
		@Override
		public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
			MutableIssue issue = (MutableIssue) transientVars.get("issue");
			String value = (String) args.get("field.value");
			value = value == null || value.isEmpty() ? null : value;
			if ("resolution".equals(args.get("field.name"))) {
				issue.setResolutionId(value);
			} else if ("assignee".equals(args.get("field.name"))) {
				issue.setAssigneeId(value);
			} else {
				throw new WorkflowException("The host cannot update the field " + args.get("field.name"));
			}
		}
	}

	/** Stores the issue and records what the transition changed in its history. */
	public static class GenerateChangeHistory implements FunctionProvider {
		@Override
		public void execute(Map transientVars, Map args, PropertySet ps) {
			MutableIssue issue = (MutableIssue) transientVars.get("issue");
			Issues issues = (Issues) ComponentAccessor.getIssueManager();
			issues.store(issue);
			issues.record(issue.getId(), callerUser(transientVars), Issues.changes(issue));
			issue.resetModifiedFields();
		}
	}

	public static class IssueReindex implements FunctionProvider {
		@Override
		public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
			try {
				ComponentAccessor.getIssueIndexManager().reIndex((MutableIssue) transientVars.get("issue"));
			} catch (IndexException e) {
				throw new WorkflowException(e);
			}
		}
	}

	/** Dispatches the issue event of the type "eventTypeId" as the caller. */
	public static class FireIssueEvent implements FunctionProvider {
		@Override
		public void execute(Map transientVars, Map args, PropertySet ps) {
			MutableIssue issue = (MutableIssue) transientVars.get("issue");
			ComponentAccessor.getIssueEventManager().dispatchEvent(Long.valueOf((String) args.get("eventTypeId")),
					ComponentAccessor.getIssueManager().getIssueObject(issue.getId()), null, callerUser(transientVars));
		}
	}

	/** Passes when the caller has the project permission "permission" (create, edit, assign, resolve, close) on the issue. */
	public static class PermissionCondition implements Condition {
		@Override
		public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
			String[] names = { "browse", "create", "edit", "assign", "resolve", "close" };
			int[] ids = { 10, 11, 12, 13, 14, 18 };
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(args.get("permission"))) {
					return ComponentAccessor.getPermissionManager().hasPermission(ids[i], (MutableIssue) transientVars.get("issue"),
							caller(transientVars));
				}
			}
			return false;
		}
	}

	/** Passes when the caller is the issue's assignee. */
	public static class AllowOnlyAssignee implements Condition {
		@Override
		public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
			ApplicationUser caller = caller(transientVars);
			return caller != null && caller.getKey().equals(((MutableIssue) transientVars.get("issue")).getAssigneeId());
		}
	}
}
