/*
 * Base class for background tasks that must run as a chosen user. The user is captured at
 * construction, by default whoever CurrentUserHelper reports on the creating thread. call() sets
 * that user into the Jira authentication context on the running thread before delegating to
 * createResult.
 */
package com.dorrizo.jira.commons.threading;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JiraCallable<T> implements Callable<T> {
	private static final Log LOG = LogFactory.getLog(JiraCallable.class);

	private ApplicationUser user;
	
	public JiraCallable() {
		this(CurrentUserHelper.getLoggedInUser());
	}

	public JiraCallable(ApplicationUser user) {
		this.user = user;
	}

	public ApplicationUser getUser() {
		return user;
	}
	
    	@Override
	public final T call() throws Exception {
		this.assumeJiraEnvironment();
		return this.createResult();
	}
	
	protected abstract T createResult() throws Exception;

	private void assumeJiraEnvironment() {
		if (this.user != null) {
			JiraManagers.getJiraAuthenticationContext().setLoggedInUser(this.user);
		} else {
			// The task still runs, with no user set in the authentication context.
			JiraManagers.getJiraAuthenticationContext().setLoggedInUser(null);
			LOG.warn("Jira callable with no user ?!?");
		}
	}
}
