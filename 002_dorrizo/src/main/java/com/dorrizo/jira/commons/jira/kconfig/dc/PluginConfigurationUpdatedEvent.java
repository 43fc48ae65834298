/*
 * Carries a plugin's numeric id and name, exposed through getters only, as the argument handed to
 * ConfigurationUpdateListener.doOnConfigurationUpdated.
 */
package com.dorrizo.jira.commons.jira.kconfig.dc;

public class PluginConfigurationUpdatedEvent {
	long pluginId;
	String pluginName;

	public PluginConfigurationUpdatedEvent(long pluginId, String pluginName) {
		this.pluginId = pluginId;
		this.pluginName = pluginName;
	}

	public long getPluginId() {
		return pluginId;
	}

	public String getPluginName() {
		return pluginName;
	}
}
