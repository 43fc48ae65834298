// The host's work logs and time tracking of issues (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.issue.worklog.WorklogManager;

/**
 * The work logs of the issues. Logging, changing or deleting work changes the time spent on the issue by the
 * work's time and sets its remaining estimate to the one given (with none, the estimate goes down or up by the
 * work's time, as Jira's automatic adjustment does), records both changes in the issue's history, reindexes the
 * issue and, if asked, dispatches the work logged, updated or deleted event. Times are in seconds.
 */
public class Worklogs implements WorklogManager {

	private static final Long ISSUE_WORKLOGGED = 10L;
	private static final Long ISSUE_WORKLOG_UPDATED = 15L;
	private static final Long ISSUE_WORKLOG_DELETED = 16L;

	private final Map<Long, Worklog> worklogs = new LinkedHashMap<Long, Worklog>();
	private long nextId = 10000;

	@Override
	public synchronized Worklog getById(Long id) {
		return worklogs.get(id);
	}

	@Override
	public synchronized List<Worklog> getByIssue(Issue issue) {
		List<Worklog> l = new ArrayList<Worklog>();
		for (Worklog w : worklogs.values()) {
			if (w.getIssue().getId().equals(issue.getId())) {
				l.add(w);
			}
		}
		return l;
	}

	@Override
	public Worklog create(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent) {
		Worklog stored;
		synchronized (this) {
			stored = new WorklogImpl(this, worklog.getIssue(), nextId++, worklog.getAuthorKey(), worklog.getComment(), worklog.getStartDate(),
					worklog.getGroupLevel(), worklog.getRoleLevelId(), worklog.getTimeSpent(), worklog.getAuthorKey(), new Date(), null);
			worklogs.put(stored.getId(), stored);
		}
		track(user, stored, worklog.getTimeSpent(), newEstimate, dispatchEvent ? ISSUE_WORKLOGGED : null);
		return stored;
	}

	@Override
	public Worklog update(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent) {
		Worklog old;
		synchronized (this) {
			old = worklogs.get(worklog.getId());
			worklogs.put(worklog.getId(), worklog);
		}
		track(user, worklog, worklog.getTimeSpent() - old.getTimeSpent(), newEstimate, dispatchEvent ? ISSUE_WORKLOG_UPDATED : null);
		return worklog;
	}

	@Override
	public boolean delete(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent) {
		synchronized (this) {
			worklogs.remove(worklog.getId());
		}
		track(user, worklog, -worklog.getTimeSpent(), newEstimate, dispatchEvent ? ISSUE_WORKLOG_DELETED : null);
		return true;
	}

	/** Adds the time to the issue's time spent and sets its estimate, records the changes, reindexes, dispatches the event. */
	private void track(User user, Worklog worklog, long spent, Long newEstimate, Long eventTypeId) {
		Issues issues = (Issues) ComponentAccessor.getIssueManager();
		HostIssue issue = (HostIssue) issues.getIssueObject(worklog.getIssue().getId());
		Long oldSpent = issue.getTimeSpent();
		Long oldEstimate = issue.getEstimate();
		long estimate = oldEstimate != null ? oldEstimate : 0;
		issue.setTimeSpent((oldSpent != null ? oldSpent : 0) + spent);
		issue.setEstimate(newEstimate != null ? newEstimate : Math.max(0, estimate - spent));
		issues.store(issue);
		List<ChangeItemBean> items = Issues.changes(issue);
		items.add(ChangeHistory.item("timespent", oldSpent, issue.getTimeSpent()));
		items.add(new ChangeItemBean("jira", "WorklogId", null, null, String.valueOf(worklog.getId()), String.valueOf(worklog.getId())));
		issues.record(issue.getId(), user, items);
		try {
			ComponentAccessor.getIssueIndexManager().reIndex(issue);
		} catch (IndexException e) {
			throw new IllegalStateException(e);
		}
		if (eventTypeId != null) {
			ComponentAccessor.getIssueEventManager().dispatchEvent(eventTypeId, issues.getIssueObject(issue.getId()), null, user);
		}
	}
}
