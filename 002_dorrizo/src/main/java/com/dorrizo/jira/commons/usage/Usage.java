/*
 * Read-only view of one place where a script is used: its kind, the workflow and transition it
 * belongs to, and descriptive fields. Each descriptor subclass reads only the getters for its own
 * kind.
 */
package com.dorrizo.jira.commons.usage;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;
import com.dorrizo.jira.plugins.commons.rest.utils.UsageType;
import com.opensymphony.workflow.loader.ActionDescriptor;

public interface Usage {

	@Deprecated
	public SilProgramType getType();
	public UsageType getUsageType();
	
	public JiraWorkflow getWf();
	public ActionDescriptor getAd();

	public String getDescription();
	public String getGroup();
	public String getName();
	public String getUser();
	public String getServiceUser();
	public Long getTime();
	public String getEventName();
	public String getListenerUser();
	public String getConfigName();
	public String getIntent();
}
