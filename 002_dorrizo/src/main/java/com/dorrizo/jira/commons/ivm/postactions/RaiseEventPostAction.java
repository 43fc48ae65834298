/*
 * A post-SIL action that fires a Jira issue event for one issue when executed. The event type,
 * issue key and acting user are fixed at construction, and setup ignores the issues it is given.
 * execute reloads the issue by key at that moment, so the event is dispatched with the issue as
 * stored when the action runs.
 */
package com.dorrizo.jira.commons.ivm.postactions;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.ivm.PostSilAction;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.SILException;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RaiseEventPostAction implements PostSilAction {
	private static final Log LOG = LogFactory.getLog(RaiseEventPostAction.class);
	
	private EventType eventType;
	private String issueKey;
	private ApplicationUser user;
	
	public RaiseEventPostAction(EventType et, String key, ApplicationUser user) {
		this.eventType = et;
		this.issueKey = key;
		this.user = user;
	}
	
	@Override
	public void setup(Collection<SILIssue> issue) {
	}

	@Override
	public void execute() throws SILException {
		// The guard skips building the format string when debug logging is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Executing raise event post action: issue=%s, event=%s, user=%s", issueKey, 
					eventType!=null ? eventType.getName() : "null",
					user!= null ? user.getKey() : "null"));
		}

		// Without an event type, nothing is loaded or dispatched.
		if (eventType != null) {
			MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);

			// A null user is passed on as a null directory user rather than causing a failure
			// here.
			JiraManagers.getIssueEventManager().dispatchEvent(eventType.getId(), issue, null,
				user != null ? user.getDirectoryUser() : null);
		}
	}

}
