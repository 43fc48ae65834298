/*
 * Sums the time logged on one issue by a user, or by every member of a group, and returns it as an
 * interval. executeRoutine checks the issue key and the author name, loads the issue and asks
 * getUsers to turn the name into a set of user identifiers. It then walks the issue's worklogs and
 * adds the time of each one whose author matches the set. Bad input or an unknown issue returns a
 * zero interval after logging, while a missing worklog manager throws a SILException.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeSpentRoutine extends AbstractRoutine<MutableLong> {

	private static final Log LOG = LogFactory.getLog(TimeSpentRoutine.class);
	
	private static SILType[] types = new SILType[]{TypeInst.STRING, TypeInst.STRING};

	public TimeSpentRoutine(String name) {
		super(name, types);
	}

	@Override
	protected SILValue<MutableLong> executeRoutine(SILContext ctx, List<SILValue> params) {
		// This zero interval is the value returned on every early exit below.
		SILValue<MutableLong> ret = SILValueFactory.interval(0L);
		
		String issueKey = StringUtils.trim(params.get(0).toStringValue());
		String author = StringUtils.trim(params.get(1).toStringValue());
		
		if (issueKey == null) {
			String msg = "Issue key cannot be empty.";
			LOG.error(msg);
			return ret;
		}
		
		if (author == null) {
			String msg = "User/Group cannot be empty.";
			LOG.error(msg);
			return ret;
		}
		
		Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
		if (issue == null) {
			String msg = String.format("Issue with key >>%s<< does not exist.", issueKey);
			LOG.error(msg);
			return ret;
		}

		// An unknown name gives an empty set, so the loop below matches nothing and the result is
		// zero rather than an error.
		Set<String> users = getUsers(author);
		
		WorklogManager wm = JiraManagers.getWorklogManager();
		if (wm == null) {
			String msg = "No worklog manager found ?!?";
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		long timeSpent = 0L;
		// getByIssue is called twice, once for the null check and once for the loop.
		if (wm.getByIssue(issue) != null) {
			for (Worklog worklog : wm.getByIssue(issue)) {
				// A worklog matches on its author key or, when it has an author object, on that
				// user's name. This way a set built from a user name (the single-user case) and a
				// set built from user keys (the group case) can both match.
				if (
					users.contains(worklog.getAuthorKey()) ||
					(worklog.getAuthorObject() != null && users.contains(worklog.getAuthorObject().getName()))
				) {
					// Example: two matching worklogs of 3600 and 1800 seconds add up to 5400,
					// which is returned as 5,400,000 milliseconds.
					timeSpent += worklog.getTimeSpent();
				}
			}
		}

		// worklog time is in seconds, the interval is in milliseconds
		return SILValueFactory.interval(timeSpent * 1000L);
	}

	/**
	 * Tries the name as a user first, so a name that is both a user and a group counts only that
	 * user. A user is stored by the name as given, while group members are stored by their keys.
	 */
	private Set<String> getUsers(String author) {
		Set<String> ret = new HashSet<String>();
		
		if (UserHelper.userExists(author)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(">>%s<< is a user.", author));
			}
			ret.add(author);
			return ret;
		}
		
		if (GroupHelper.groupExists(author)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(">>%s<< is a group.", author));
			}
			for (ApplicationUser u : GroupHelper.getAllUsersInGroup(GroupHelper.getGroup(author))) {
				ret.add(u.getKey());
			}
			return ret;
		}
		
		String msg = String.format("No user or group with name >>%s<< found!", author);
		LOG.error(msg);
		
		return ret;
	}

	@Override
	public String getParams() {
		return "(issue, userOrGroup)";
	}

	@Override
	public SILType<MutableLong> getReturnType() {
		return TypeInst.INTERVAL;
	}

}
