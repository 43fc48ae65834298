/*
 * One row of the workflow viewer, held in final fields. The constructor takes every value once and
 * each getter returns it unchanged, so the code that builds the row decides all of its content.
 */
package com.dorrizo.jira.plugins.jjupin.ui.viewer;

import com.atlassian.jira.issue.fields.Field;

import java.util.List;
import java.util.Map;

/**
 * One row of the workflow viewer: a transition from one status to another, with its conditions (as
 * HTML), validators, post functions and the screen it shows, by tab.
 */
public class WorkflowEntry {

	private final String fromStatus;
	private final String transitionName;
	private final int actionId;
	private final String toStatus;
	/**
	 * The conditions arrive as one string of ready HTML. Validators and post functions stay as
	 * lists, with one string for each entry.
	 */
	private final String conditions;
	private final List<String> validators;
	private final List<String> postFunctions;
	private final String screenName;
	/**
	 * The transition screen's fields, keyed by tab name. The map and its lists are stored as
	 * given, without a copy, so later changes the caller makes show through getScreenTabs.
	 */
	private final Map<String, List<Field>> screenTabs;

	public WorkflowEntry(String fromStatus, String transitionName, int actionId, String toStatus, String conditions,
			List<String> validators, List<String> postFunctions, String screenName, Map<String, List<Field>> screenTabs) {
		this.fromStatus = fromStatus;
		this.transitionName = transitionName;
		this.actionId = actionId;
		this.toStatus = toStatus;
		this.conditions = conditions;
		this.validators = validators;
		this.postFunctions = postFunctions;
		this.screenName = screenName;
		this.screenTabs = screenTabs;
	}

	public String getFromStatus() {
		return fromStatus;
	}

	public String getTransitionName() {
		return transitionName;
	}

	public int getActionId() {
		return actionId;
	}

	public String getToStatus() {
		return toStatus;
	}

	public String getConditions() {
		return conditions;
	}

	public List<String> getValidators() {
		return validators;
	}

	public List<String> getPostFunctions() {
		return postFunctions;
	}

	public String getScreenName() {
		return screenName;
	}

	public Map<String, List<Field>> getScreenTabs() {
		return screenTabs;
	}
}
