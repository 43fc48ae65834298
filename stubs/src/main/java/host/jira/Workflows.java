// The host's workflows and the transitions of issues through them (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraDraftWorkflow;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.opensymphony.workflow.AbstractWorkflow;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.WorkflowStore;

/**
 * The workflows (osworkflow descriptors) by name, Jira's default "jira" first, with their drafts; the issue
 * service's transitions. Issues run through osworkflow's engine as in Jira: creating an issue runs the initial
 * action, a transition runs an action of the issue's current step; the engine checks the action's conditions,
 * runs its validators and functions, each created by the class name the descriptor gives (from the host or any
 * plugin) with its args, and moves the issue's workflow entry to the next step ({@link WorkflowEntries}). The
 * caller is the user's key.
 */
public class Workflows implements WorkflowManager, IssueService {

	private static final Log LOG = LogFactory.getLog(Workflows.class);
	public static final String DEFAULT = "jira";

	/** A workflow: its name and descriptor, active or a draft. */
	private class Workflow implements JiraWorkflow {
		private final String name;
		private final WorkflowDescriptor descriptor;
		private final boolean draft;

		Workflow(String name, WorkflowDescriptor descriptor, boolean draft) {
			this.name = name;
			this.descriptor = descriptor;
			this.draft = draft;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public WorkflowDescriptor getDescriptor() {
			return descriptor;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Collection<ActionDescriptor> getAllActions() {
			Map<Integer, ActionDescriptor> all = new LinkedHashMap<Integer, ActionDescriptor>();
			for (List<ActionDescriptor> l : new List[] { descriptor.getInitialActions(), descriptor.getGlobalActions() }) {
				for (ActionDescriptor a : l) {
					all.put(a.getId(), a);
				}
			}
			for (StepDescriptor s : (List<StepDescriptor>) descriptor.getSteps()) {
				for (ActionDescriptor a : (List<ActionDescriptor>) s.getActions()) {
					all.put(a.getId(), a);
				}
			}
			return all.values();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<Status> getLinkedStatusObjects() {
			List<Status> l = new ArrayList<Status>();
			for (StepDescriptor s : (List<StepDescriptor>) descriptor.getSteps()) {
				l.add(ComponentAccessor.getConstantsManager().getStatusObject((String) s.getMetaAttributes().get("jira.status.id")));
			}
			return l;
		}

		@SuppressWarnings("unchecked")
		@Override
		public StepDescriptor getLinkedStep(Status status) {
			for (StepDescriptor s : (List<StepDescriptor>) descriptor.getSteps()) {
				if (status.getId().equals(s.getMetaAttributes().get("jira.status.id"))) {
					return s;
				}
			}
			return null;
		}

		@Override
		public boolean isActive() {
			return !draft;
		}

		@Override
		public boolean isDraftWorkflow() {
			return draft;
		}

		@Override
		public boolean isSystemWorkflow() {
			return DEFAULT.equals(name);
		}
	}

	/** A draft as Jira gives it, of its draft class: the workflow it holds, marked a draft. */
	private static final class Draft extends JiraDraftWorkflow {
		private final JiraWorkflow wf;

		Draft(JiraWorkflow wf) {
			this.wf = wf;
		}

		@Override
		public String getName() {
			return wf.getName();
		}

		@Override
		public WorkflowDescriptor getDescriptor() {
			return wf.getDescriptor();
		}

		@Override
		public Collection<ActionDescriptor> getAllActions() {
			return wf.getAllActions();
		}

		@Override
		public List<Status> getLinkedStatusObjects() {
			return wf.getLinkedStatusObjects();
		}

		@Override
		public StepDescriptor getLinkedStep(Status status) {
			return wf.getLinkedStep(status);
		}

		@Override
		public boolean isActive() {
			return false;
		}

		@Override
		public boolean isDraftWorkflow() {
			return true;
		}

		@Override
		public boolean isSystemWorkflow() {
			return wf.isSystemWorkflow();
		}
	}

	/** The engine, run for one caller; it creates conditions, validators and functions from the classes their names find. */
	private class Engine extends AbstractWorkflow {
		Engine(final String callerKey) {
			context = new WorkflowContext() {
				private static final long serialVersionUID = 1L;

				@Override
				public String getCaller() {
					return callerKey;
				}

				@Override
				public void setRollbackOnly() {
				}
			};
			setConfiguration(configuration);
		}

		@Override
		protected Object loadObject(String className) {
			Class<?> type = classes.find(className.trim());
			if (type == null) {
				LOG.error("No class " + className + " in the host or its plugins");
				return null;
			}
			try {
				return type.newInstance();
			} catch (Exception e) {
				LOG.error("Cannot create " + className, e);
				return null;
			}
		}
	}

	private final Map<String, Workflow> active = new LinkedHashMap<String, Workflow>();
	private final Map<String, JiraWorkflow> drafts = new HashMap<String, JiraWorkflow>();
	private final PluginClasses classes;
	private final WorkflowEntries store = new WorkflowEntries();

	private final Configuration configuration = new Configuration() {
		@Override
		public boolean isInitialized() {
			return true;
		}

		@Override
		public String getPersistence() {
			return WorkflowEntries.class.getName();
		}

		@Override
		public Map getPersistenceArgs() {
			return new HashMap<Object, Object>();
		}

		@Override
		public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
			JiraWorkflow wf = Workflows.this.getWorkflow(name);
			if (wf == null) {
				throw new FactoryException("No workflow " + name);
			}
			return wf.getDescriptor();
		}

		@Override
		public String[] getWorkflowNames() {
			synchronized (Workflows.this) {
				return active.keySet().toArray(new String[0]);
			}
		}

		@Override
		public WorkflowStore getWorkflowStore() {
			return store;
		}

		@Override
		public void load(URL url) {
		}

		@Override
		public boolean removeWorkflow(String name) {
			synchronized (Workflows.this) {
				return active.remove(name) != null;
			}
		}

		@Override
		public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) {
			synchronized (Workflows.this) {
				if (!replace && active.containsKey(name)) {
					return false;
				}
				active.put(name, new Workflow(name, descriptor, false));
				return true;
			}
		}
	};

	public Workflows(PluginClasses classes) throws Exception {
		this.classes = classes;
		active.put(DEFAULT, new Workflow(DEFAULT, WorkflowLoader.load(Workflows.class.getResource("jira-workflow.xml")), false));
	}

	/** Adds or replaces an active workflow. */
	public synchronized JiraWorkflow addWorkflow(String name, WorkflowDescriptor descriptor) {
		Workflow wf = new Workflow(name, descriptor, false);
		active.put(name, wf);
		return wf;
	}

	private static String key(User user) {
		ApplicationUser u = user != null ? ComponentAccessor.getUserManager().getUserByName(user.getName()) : null;
		return u != null ? u.getKey() : null;
	}

	private static Map<String, Object> vars(MutableIssue issue) {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("issue", issue);
		vars.put("originalissueobject", issue.getId() != null ? ComponentAccessor.getIssueManager().getIssueObject(issue.getId()) : null);
		vars.put("pkey", issue.getProjectObject().getKey());
		return vars;
	}

	/** Runs the initial action of the workflow of the issue's project and type, as the user. */
	void createIssue(User user, MutableIssue issue) {
		try {
			new Engine(key(user)).initialize(getWorkflow(issue.getProjectObject().getId(), issue.getIssueTypeObject().getId()).getName(), 1,
					vars(issue));
		} catch (WorkflowException e) {
			throw new IllegalStateException("Cannot create the issue: " + e.getMessage(), e);
		}
	}

	// IssueService

	/** Valid when the action is one the user may take from the issue's current step: its conditions pass. */
	@Override
	public TransitionValidationResult validateTransition(User user, Long issueId, int actionId, IssueInputParameters issueInputParameters) {
		SimpleErrorCollection errors = new SimpleErrorCollection();
		MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
		boolean available = false;
		for (int a : new Engine(key(user)).getAvailableActions(issue.getWorkflowId(), vars(issue))) {
			available |= a == actionId;
		}
		if (!available) {
			errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId
					+ ") that is not valid for the current state of this issue (" + issue.getKey() + ").");
		}
		return new TransitionValidationResult(errors, issue, actionId);
	}

	/** Runs the validated action on the issue; the errors of its validators or functions come back in the result. */
	@Override
	public IssueResult transition(User user, TransitionValidationResult transitionResult) {
		SimpleErrorCollection errors = new SimpleErrorCollection();
		if (!transitionResult.isValid()) {
			return new IssueResult(transitionResult.getErrorCollection());
		}
		MutableIssue issue = transitionResult.getIssue();
		try {
			new Engine(key(user)).doAction(issue.getWorkflowId(), transitionResult.getActionId(), vars(issue));
		} catch (InvalidInputException e) {
			for (Object o : e.getGenericErrors()) {
				errors.addErrorMessage(String.valueOf(o));
			}
			for (Object o : e.getErrors().entrySet()) {
				Map.Entry<?, ?> error = (Map.Entry<?, ?>) o;
				errors.addError(String.valueOf(error.getKey()), String.valueOf(error.getValue()));
			}
			if (!errors.hasAnyErrors()) {
				errors.addErrorMessage(e.getMessage());
			}
		} catch (WorkflowException e) {
			errors.addErrorMessage(e.getMessage());
		}
		return new IssueResult(errors);
	}

	// WorkflowManager

	/** The workflow of the issue's workflow entry, or of its project and type while it has none. */
	@Override
	public JiraWorkflow getWorkflow(Issue issue) {
		if (issue.getWorkflowId() == null) {
			return getWorkflow(issue.getProjectObject().getId(), issue.getIssueTypeObject().getId());
		}
		try {
			return getWorkflow(store.findEntry(issue.getWorkflowId()).getWorkflowName());
		} catch (WorkflowException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized JiraWorkflow getWorkflow(String name) {
		return active.get(name);
	}

	/** The workflow the project's workflow scheme gives the issue type; the default workflow where it names none. */
	@Override
	public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
		Project project = ComponentAccessor.getProjectManager().getProjectObj(projectId);
		String name = project == null ? null
				: ((Schemes) ComponentAccessor.getComponent(WorkflowSchemeManager.class)).getWorkflowName(project, issueTypeId);
		return name != null ? getWorkflow(name) : getDefaultWorkflow();
	}

	/** A copy of the active workflow, to change and then save with {@link #updateWorkflow}. */
	@Override
	public synchronized JiraWorkflow getWorkflowClone(String name) {
		Workflow wf = active.get(name);
		return wf != null ? new Workflow(name, copy(wf.descriptor), false) : null;
	}

	/** A deep copy of the descriptor, its common actions still shared by the steps that name them. */
	private static WorkflowDescriptor copy(WorkflowDescriptor descriptor) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(descriptor);
			out.close();
			return (WorkflowDescriptor) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot copy the workflow", e);
		}
	}

	@Override
	public synchronized JiraWorkflow getDraftWorkflow(String parentWorkflowName) {
		return drafts.get(parentWorkflowName);
	}

	@Override
	public synchronized JiraWorkflow createDraftWorkflow(ApplicationUser user, String parentWorkflowName) {
		JiraWorkflow draft = new Draft(new Workflow(parentWorkflowName, copy(active.get(parentWorkflowName).descriptor), true));
		drafts.put(parentWorkflowName, draft);
		return draft;
	}

	@Override
	public synchronized boolean deleteDraftWorkflow(String parentWorkflowName) {
		return drafts.remove(parentWorkflowName) != null;
	}

	@Override
	public synchronized JiraWorkflow getDefaultWorkflow() {
		return active.get(DEFAULT);
	}

	/** Saves the workflow: a draft as the draft of its workflow, else as the active workflow of its name. */
	@Override
	public synchronized void updateWorkflow(ApplicationUser user, JiraWorkflow workflow) {
		Workflow wf = new Workflow(workflow.getName(), workflow.getDescriptor(), workflow.isDraftWorkflow());
		if (wf.draft) {
			drafts.put(wf.name, new Draft(wf));
		} else {
			active.put(wf.name, wf);
		}
	}

	/** Makes the draft of the workflow its active version. */
	@Override
	public synchronized void overwriteActiveWorkflow(ApplicationUser user, String parentWorkflowName) {
		JiraWorkflow draft = drafts.remove(parentWorkflowName);
		active.put(parentWorkflowName, new Workflow(parentWorkflowName, draft.getDescriptor(), false));
	}

	@Override
	public WorkflowStore getStore() {
		return store;
	}

	/** The active workflows, then the drafts. */
	@Override
	public synchronized List<JiraWorkflow> getWorkflowsIncludingDrafts() {
		List<JiraWorkflow> all = new ArrayList<JiraWorkflow>(active.values());
		all.addAll(drafts.values());
		return all;
	}

	@Override
	public void saveWorkflowWithoutAudit(JiraWorkflow workflow) {
		updateWorkflow(null, workflow);
	}
}
