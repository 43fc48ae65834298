// The host's issues (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The issues of the host: created through the workflow (its initial action stores them, see
 * {@link Workflows}), read as new copies, updated with their change history, deleted with their sub-tasks;
 * new issue objects and clones; sub-tasks in their order under the parent; watchers.
 */
public class Issues implements IssueManager, IssueFactory, IssueUpdater, SubTaskManager, WatcherManager {

	/** Fields whose changes the history does not take from an update: they change by other ways. */
	private static final List<String> UNRECORDED = Arrays.asList("id", "key", "number", "created", "updated", "creator", "votes",
			"watches", "workflowId", "parentId", "timespent", "resolutiondate");
	/** The fields kept beside the issue row (with the custom fields). */
	private static final List<String> MULTI = Arrays.asList("components", "versions", "fixVersions", "labels");

	private final Map<Long, HostIssue> rows = new LinkedHashMap<Long, HostIssue>();
	private final Map<Long, List<Long>> subTasks = new HashMap<Long, List<Long>>();
	private final Map<Long, Set<String>> watchers = new HashMap<Long, Set<String>>();
	private long nextId = 10000;

	@Override
	public synchronized MutableIssue getIssueObject(String key) {
		for (HostIssue i : rows.values()) {
			if (i.getKey().equalsIgnoreCase(key)) {
				return i.copy();
			}
		}
		return null;
	}

	@Override
	public synchronized MutableIssue getIssueObject(Long id) {
		HostIssue i = id == null ? null : rows.get(id);
		return i != null ? i.copy() : null;
	}

	/** The stored issues, in the order of their creation. */
	public synchronized List<HostIssue> getAll() {
		List<HostIssue> all = new ArrayList<HostIssue>();
		for (HostIssue i : rows.values()) {
			all.add(i.copy());
		}
		return all;
	}

	/** Runs the initial action of the workflow of the issue's project and type, which stores it. */
	@Override
	public Issue createIssueObject(User remoteUser, Issue issue) throws CreateException {
		MutableIssue created = (MutableIssue) issue;
		((Workflows) ComponentAccessor.getWorkflowManager()).createIssue(remoteUser, created);
		return getIssueObject(created.getId());
	}

	/** Gives the new issue its id, number, key and dates and stores it; called by the workflow. */
	synchronized void create(MutableIssue issue, Long workflowId, String statusId, User creator) {
		long number = 1;
		for (HostIssue i : rows.values()) {
			if (i.getProjectId().equals(issue.getProjectId())) {
				number = Math.max(number, i.getNumber() + 1);
			}
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		HostIssue stored = new HostIssue();
		stored.values.putAll(((HostIssue) issue).values);
		stored.values.put("id", nextId++);
		stored.values.put("number", number);
		stored.values.put("key", issue.getProjectObject().getKey() + "-" + number);
		stored.values.put("created", now);
		stored.values.put("updated", now);
		stored.values.put("status", statusId);
		stored.values.put("workflowId", workflowId);
		stored.values.put("creator", creator != null ? ComponentAccessor.getUserManager().getUserByName(creator.getName()).getKey() : null);
		stored.values.put("votes", 0L);
		stored.values.put("watches", 0L);
		rows.put(stored.getId(), stored);
		((HostIssue) issue).values.putAll(stored.values);
		issue.resetModifiedFields();
	}

	/**
	 * Stores the issue's row and the other fields set on it. An issue object of another kind (one that wraps a
	 * host issue) stores itself.
	 */
	synchronized void store(MutableIssue issue) {
		if (!(issue instanceof HostIssue)) {
			issue.store();
			return;
		}
		HostIssue given = (HostIssue) issue;
		HostIssue stored = rows.get(given.getId());
		for (String f : HostIssue.ROW) {
			stored.values.put(f, given.get(f));
		}
		for (String f : given.getModifiedFields().keySet()) {
			if (isField(f)) {
				stored.values.put(f, given.get(f));
			}
		}
	}

	/** Stores the issue, records what changed in its history and dispatches the update event unless told not to. */
	@Override
	public Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
		store(issue);
		record(issue.getId(), user, changes(issue));
		issue.resetModifiedFields();
		if (eventDispatchOption != EventDispatchOption.DO_NOT_DISPATCH) {
			ComponentAccessor.getIssueEventManager().dispatchEvent(EventType.ISSUE_UPDATED_ID, getIssueObject(issue.getId()), null, user);
		}
		return getIssueObject(issue.getId());
	}

	/** The change items of the fields set on the issue since it was read, as Jira makes them from its modified fields. */
	static List<ChangeItemBean> changes(MutableIssue issue) {
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>();
		for (Map.Entry<String, ModifiedValue> e : issue.getModifiedFields().entrySet()) {
			String f = e.getKey();
			Object was = e.getValue().getOldValue();
			Object is = e.getValue().getNewValue();
			if (isField(f) && !UNRECORDED.contains(f) && !(was == null ? is == null || "".equals(is) : was.equals(is))) {
				items.add(ChangeHistory.item(f, was, is));
			}
		}
		return items;
	}

	/** Whether the name is one of an issue's fields (modified fields also tell of "timetracking", which is none). */
	private static boolean isField(String name) {
		return HostIssue.ROW.contains(name) || MULTI.contains(name) || name.startsWith("customfield_");
	}

	/** Records the items in the issue's history and, when there are any, marks the issue updated. */
	void record(Long issueId, User user, List<ChangeItemBean> items) {
		if (!items.isEmpty()) {
			synchronized (this) {
				rows.get(issueId).values.put("updated", new Timestamp(System.currentTimeMillis()));
			}
			((ChangeHistory) ComponentAccessor.getChangeHistoryManager()).record(issueId, user, items);
		}
	}

	/** Deletes the issue and its sub-tasks, with no event when told not to. */
	@Override
	public void deleteIssue(User user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
		for (Issue sub : getSubTaskObjects(issue)) {
			deleteIssue(user, sub, eventDispatchOption, sendMail);
		}
		synchronized (this) {
			rows.remove(issue.getId());
			subTasks.remove(issue.getId());
			for (List<Long> l : subTasks.values()) {
				l.remove(issue.getId());
			}
		}
		if (eventDispatchOption != EventDispatchOption.DO_NOT_DISPATCH) {
			ComponentAccessor.getIssueEventManager().dispatchEvent(8L, issue, null, user);
		}
	}

	// IssueFactory

	@Override
	public MutableIssue getIssue() {
		return new HostIssue();
	}

	/** A new issue with the fields of the given one but its identity, dates, status, resolution and time spent. */
	@Override
	public MutableIssue cloneIssue(Issue issue) {
		HostIssue c = new HostIssue();
		c.setProjectObject(issue.getProjectObject());
		c.setIssueTypeObject(issue.getIssueTypeObject());
		c.setSummary(issue.getSummary());
		c.setDescription(issue.getDescription());
		c.setEnvironment(issue.getEnvironment());
		c.setAssigneeId(issue.getAssigneeId());
		c.setReporterId(issue.getReporterId());
		c.setPriorityObject(issue.getPriorityObject());
		c.setSecurityLevelId(issue.getSecurityLevelId());
		c.setDueDate(issue.getDueDate());
		c.setOriginalEstimate(issue.getOriginalEstimate());
		c.setEstimate(issue.getOriginalEstimate());
		c.setComponentObjects(issue.getComponentObjects());
		c.setAffectedVersions(issue.getAffectedVersions());
		c.setFixVersions(issue.getFixVersions());
		c.setLabels(issue.getLabels());
		c.setParentId(issue.getParentId());
		for (CustomField cf : ComponentAccessor.getCustomFieldManager().getCustomFieldObjects(issue)) {
			if (!(cf.getCustomFieldType() instanceof CalculatedCFType)) {
				c.setCustomFieldValue(cf, issue.getCustomFieldValue(cf));
			}
		}
		return c;
	}

	// IssueUpdater

	/** Stores the changed issue, records the given change items (and the issue's changes, if asked) and dispatches the event. */
	@Override
	public void doUpdate(IssueUpdateBean bean, boolean generateChangeItems) {
		MutableIssue changed = (MutableIssue) bean.getChangedIssue();
		store(changed);
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>();
		if (bean.getChangeItems() != null) {
			items.addAll(bean.getChangeItems());
		}
		if (generateChangeItems) {
			items.addAll(changes(changed));
			changed.resetModifiedFields();
		}
		record(changed.getId(), bean.getUser(), items);
		if (bean.isDispatchEvent() && bean.getEventTypeId() != null) {
			ComponentAccessor.getIssueEventManager().dispatchEvent(bean.getEventTypeId(), getIssueObject(changed.getId()), null, bean.getUser());
		}
	}

	// SubTaskManager

	@Override
	public synchronized void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User remoteUser) {
		rows.get(subTaskIssue.getId()).values.put("parentId", parentIssue.getId());
		if (!subTasks.containsKey(parentIssue.getId())) {
			subTasks.put(parentIssue.getId(), new ArrayList<Long>());
		}
		if (!subTasks.get(parentIssue.getId()).contains(subTaskIssue.getId())) {
			subTasks.get(parentIssue.getId()).add(subTaskIssue.getId());
		}
	}

	@Override
	public synchronized Collection<Issue> getSubTaskObjects(Issue issue) {
		List<Issue> l = new ArrayList<Issue>();
		if (issue != null && subTasks.containsKey(issue.getId())) {
			for (Long id : subTasks.get(issue.getId())) {
				l.add(getIssueObject(id));
			}
		}
		return l;
	}

	/** Moves the sub-task at the current position of the parent's list to the given one. */
	@Override
	public synchronized void moveSubTask(Issue parentIssue, Long currentSequence, Long sequence) {
		List<Long> l = subTasks.get(parentIssue.getId());
		l.add(sequence.intValue(), l.remove(currentSequence.intValue()));
	}

	// WatcherManager

	@Override
	public boolean isWatchingEnabled() {
		return true;
	}

	@Override
	public synchronized boolean isWatching(ApplicationUser user, Issue issue) {
		return watchers.containsKey(issue.getId()) && watchers.get(issue.getId()).contains(user.getKey());
	}

	@Override
	public synchronized List<String> getCurrentWatcherUsernames(Issue issue) {
		List<String> names = new ArrayList<String>();
		if (watchers.containsKey(issue.getId())) {
			for (String key : watchers.get(issue.getId())) {
				names.add(ComponentAccessor.getUserManager().getUserByKey(key).getName());
			}
		}
		return names;
	}

	@Override
	public synchronized void startWatching(ApplicationUser user, Issue issue) {
		if (!watchers.containsKey(issue.getId())) {
			watchers.put(issue.getId(), new LinkedHashSet<String>());
		}
		if (watchers.get(issue.getId()).add(user.getKey())) {
			rows.get(issue.getId()).values.put("watches", (long) watchers.get(issue.getId()).size());
		}
	}

	@Override
	public synchronized void stopWatching(ApplicationUser user, Issue issue) {
		if (watchers.containsKey(issue.getId()) && watchers.get(issue.getId()).remove(user.getKey())) {
			rows.get(issue.getId()).values.put("watches", (long) watchers.get(issue.getId()).size());
		}
	}
}
