/*
 * Declares the plugin configuration store. Plugins are registered by name and get a numeric id,
 * and each plugin id holds named settings that have defaults. Per-user values and name-fragment
 * queries sit beside them. ClusterizablePluginConfigurationService in this document implements the
 * interface: it returns -1 for an unknown plugin name and keeps user values under plugin id 0.
 */
package com.dorrizo.jira.commons.jira.kconfig;

import com.dorrizo.jira.commons.jira.kconfig.impl.PluginConfValue;

import java.util.Collection;
import java.util.Map;

public interface PluginConfigurationService {

	Map<Long, String> getPlugins();
	
	boolean isPluginRegistered(String pluginName);
	
	long getPluginId(String pluginName);
	
	String getPluginName(long id);
	
	long registerPlugin(String pluginName);

	void unregisterPlugin(String pluginName);
	
	void registerConfiguration(long pluginId, String configName, String defaultValue);

	void unregisterConfiguration(long pluginId, String configName);
	
	void setConfigurationValue(long pluginId, String configName, String value);
	
	void setConfigurationValue(String pluginName, String configName, String value);

	String getConfigurationValue(long pluginId, String configName);
	
	/**
	 * The NoDefault variants return only a value that was set. In
	 * ClusterizablePluginConfigurationService they never fall back to the registered default.
	 */
	String getConfigurationValueNoDefault(long pluginId, String configName);
	
	Map<String, String> getConfigurationValues(long pluginId);
	
	Map<String, String> getConfigurationValuesNoDefault(long pluginId);

	PluginConfValue getConfiguration(long pluginId, String configName);
	
	
	/**
	 * Gets configuration for provided user. 
	 * @param user user name
	 * @param paramName configuration parameter name
	 */
	String getUserValue(String user, String paramName);
	void setUserValue(String user, String paramName, String value);
	
	
	
	Map<String, PluginConfValue> getConfigsMatchingName(String pluginName, String partOfConfigName);
	void removeConfigsMatchingName(String pluginName, String partOfConfigName);
	
	void setConfigurationValues(String pluginName, Collection<PluginConfValue> configs);
	
}
