/*
 * Backs the advanced plugin settings page, covering the worker thread count, a time-to-live, a
 * checkpoint interval and a startup script. The constructor loads the current values from
 * SilConfiguration, and the page then reads and writes them through the String getters and
 * setters. doSave writes the four values back through PluginConfiguration, and doClearCache resets
 * ScriptCache. Both actions record their outcome in successMessage or in an error message, and
 * both return "success" whether or not they fail.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin.mgr;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;
import com.dorrizo.jira.plugins.jjupin.sil.SilConfiguration;
import com.dorrizo.sil.lang.executors.ScriptCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdvancedConfiguration extends JiraWebActionSupport {

	private static final Log LOG = LogFactory.getLog(AdvancedConfiguration.class);
	private int noThreads;
	private int timeToLive;
	private int checkpointIntvl;
	private String successMessage;

	private String startupScript;

	public AdvancedConfiguration() {
		this.noThreads = SilConfiguration.getRunThreads();
		// Stored as a duration and shown in whole hours, and the int cast drops any remainder, so
		// a value worth 90 minutes shows as 1.
		this.timeToLive = (int) (SilConfiguration.getTimeToLive() / SilConfiguration.HOUR); // in hours
		// Converted to whole minutes in the same way, with the remainder dropped.
		this.checkpointIntvl = (int) (SilConfiguration.getCheckpointInterval() / SilConfiguration.MINUTE); // in
																											// minutes
		this.startupScript = SilConfiguration.getStartupScript(); // may be null
		// Replacing null with "" means getStartupScript returns null only if setStartupScript is
		// later given null.
		if (this.startupScript == null) {
			this.startupScript = "";
		}
	}

	/**
	 * Writes the values exactly as the getters return them: strings holding the thread count, the
	 * TTL in hours and the interval in minutes.
	 */
	public String doSave() {
		try {
			PluginConfiguration.setConfigValue(SilConfiguration.class, "Async Thread Pool", getNoThreads());
			PluginConfiguration.setConfigValue(SilConfiguration.class, "TTL", getTimeToLive());
			PluginConfiguration.setConfigValue(SilConfiguration.class, "CkptInterval",
					getCheckpointIntvl());
			PluginConfiguration.setConfigValue(SilConfiguration.class, "Startup Script",
					getStartupScript());
			// This is reached only when all four writes succeed, so a failure partway leaves
			// successMessage as it was.
			this.successMessage = getI18nHelper().getText("advanced.configuration.saved.success");
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
			addErrorMessage(getI18nHelper().getText("advanced.configuration.generic.error"));
		}
		return "success";
	}

	public String doClearCache() {
		try {
			ScriptCache.reset();
			this.successMessage = getI18nHelper().getText("advanced.configuration.silcaching.clear.cache.success");
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
			// Clearing the message stops hasMessage from reporting success next to the error.
			this.successMessage = null;
			addErrorMessage(getI18nHelper().getText("advanced.configuration.generic.error"));
		}
		return "success";
	}

	@Override
	protected String doExecute() throws Exception {
		return "success";
	}

	public String getNoThreads() {
		return String.valueOf(this.noThreads);
	}

	public void setNoThreads(String noThreads) {
		this.noThreads = StringUtils.intValue(noThreads, 2);
	}

	public String getTimeToLive() {
		return String.valueOf(this.timeToLive);
	}

	public void setTimeToLive(String timeToLive) {
		this.timeToLive = StringUtils.intValue(timeToLive, 1);
	}

	public String getCheckpointIntvl() {
		return String.valueOf(this.checkpointIntvl);
	}

	public void setCheckpointIntvl(String checkpointIntvl) {
		this.checkpointIntvl = StringUtils.intValue(checkpointIntvl, 1);
	}

	// Success Message
	public String getMessage() {
		return this.successMessage;
	}

	public void setMessage(String message) {
		this.successMessage = message;
	}

	public boolean hasMessage() {
		// The page shows the message only when StringUtils.trim gives a non-null result.
		return StringUtils.trim(this.successMessage) != null;
	}

	public String getStartupScript() {
		return startupScript;
	}

	public void setStartupScript(String startupScript) {
		this.startupScript = startupScript;
	}

}
