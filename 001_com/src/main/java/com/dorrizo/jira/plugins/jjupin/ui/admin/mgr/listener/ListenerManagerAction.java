/*
 * Jira web action that adds nothing to its base class; the constructor only calls super.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin.mgr.listener;

import com.atlassian.jira.web.action.JiraWebActionSupport;

public class ListenerManagerAction extends JiraWebActionSupport {

	
	public ListenerManagerAction() {
		super();
	}
}
