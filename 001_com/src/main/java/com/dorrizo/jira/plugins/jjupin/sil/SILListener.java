/*
 * Receives issue, version and project events and runs each SIL listener script configured for the
 * event's type. init fetches the two services from the application context, and every event
 * handler forwards to handleEvent. handleEvent converts the event, looks up scripts by type id and
 * runs them in turn with a user. The Spring lifecycle callbacks do nothing.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.JiraListener;
import com.atlassian.jira.event.ProjectCreatedEvent;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.project.VersionArchiveEvent;
import com.atlassian.jira.event.project.VersionCreateEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.event.project.VersionMoveEvent;
import com.atlassian.jira.event.project.VersionReleaseEvent;
import com.atlassian.jira.event.project.VersionUnarchiveEvent;
import com.atlassian.jira.event.project.VersionUnreleaseEvent;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScriptService;
import com.dorrizo.jira.plugins.jjupin.listener.SILEvent;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventService;
import com.dorrizo.jira.plugins.jjupin.utils.ApplicationContextProvider;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * This class provides functionality to do SIL scripting on JIRA's event system
 * 
 */
public class SILListener implements InitializingBean, DisposableBean,
		JiraListener {

	private static final Log LOG = LogFactory.getLog(SILListener.class);

	/**
	 * Both fields stay null until init runs, and handleEvent dereferences both, so init must come
	 * before any event.
	 */
	private ListenerSilScriptService listenerSilScriptService;
	private SILEventService silEventService;

	@Override
	public void destroy() throws Exception {
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	@Override
	public void init(Map params) {
		// Each service is looked up by bean name and expected type.
		silEventService = ApplicationContextProvider.getBean(
				"silEventService", SILEventService.class);
		listenerSilScriptService = ApplicationContextProvider.getBean(
				"listenerSilScriptService", ListenerSilScriptService.class);
	}

	@Override
	public String[] getAcceptedParams() {
		return null;
	}

	@Override
	public boolean isInternal() {
		return false;
	}

	@Override
	public boolean isUnique() {
		return true;
	}

	@Override
	public String getDescription() {
		return "Runs the configured SIL script";
	}

	/**
	 * Only issue events pass their own user. If getUser() returns null, handleEvent falls back to
	 * the logged-in user just as it does for the other events.
	 */
	@EventListener
	public void run(IssueEvent event) {
		handleEvent(event, event.getUser());
	}

	/**
	 * Version and project events carry no user here, so handleEvent always resolves the logged-in
	 * directory user for them.
	 */
	@EventListener
	public void onVersionArchive(final VersionArchiveEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onVersionCreate(final VersionCreateEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onVersionDelete(final VersionDeleteEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onVersionMerge(final VersionMergeEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onVersionMove(final VersionMoveEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onVersionRelease(final VersionReleaseEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onVersionUnarchive(final VersionUnarchiveEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onVersionUnrelease(final VersionUnreleaseEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onProjectCreate(final ProjectCreatedEvent e) {
		handleEvent(e, null);
	}

	@EventListener
	public void onProjectDelete(final ProjectDeletedEvent e) {
		handleEvent(e, null);
	}

	private void handleEvent(final Object event, User u) {
		// The SIL event type id selects the scripts. An empty list means the event runs nothing.
		final SILEvent silEvent = silEventService.getSILEvent(event);
		final List<ListenerSilScript> scripts = listenerSilScriptService
				.getByEvent(silEvent.getType().getId());

		// fall back to the logged in user when the event carries none
		if (u == null) {
			u = CurrentUserHelper.getLoggedInDirectoryUser();
		}

		// Scripts run one after another in list order, each given the same SILEvent and user. An
		// exception from run leaves handleEvent and skips the remaining scripts.
		for (ListenerSilScript script : scripts) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Running script: %s", script));
			}
			listenerSilScriptService.run(script, silEvent, u);
		}
	}

}
