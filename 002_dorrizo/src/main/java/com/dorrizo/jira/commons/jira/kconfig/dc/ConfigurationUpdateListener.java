/*
 * Callback contract that receives a PluginConfigurationUpdatedEvent carrying a plugin's id and
 * name.
 */
package com.dorrizo.jira.commons.jira.kconfig.dc;

public interface ConfigurationUpdateListener {
	public void doOnConfigurationUpdated(PluginConfigurationUpdatedEvent event);
}
