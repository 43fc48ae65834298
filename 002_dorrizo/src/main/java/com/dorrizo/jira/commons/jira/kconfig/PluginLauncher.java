package com.dorrizo.jira.commons.jira.kconfig;

import java.util.Date;
import java.util.Map;

/**
 * Lifecycle hooks for one plugin. Registration and setup belong in doAtLaunch and teardown in
 * doAtStop, never in getConfigurationValues.
 */
public interface PluginLauncher {

	String getPluginName();
	
	Map<String, String> getConfigurationValues();

	Date getReleaseDate(Class<?> classOnJar);

	String getPluginKey();

	/**
	 * This method should register this plugin to {@link PluginConfigurationService} and perform plugin initialization. Don't initialize/register plugin in {@link #getConfigurationValues()} method.<P />
	 * NOTE: Must not throw exceptions to avoid plugin disabling.
	 */
	void doAtLaunch();

	/**
	 * This method should unloaded plugin (with {@link PluginConfigurationService}). Don't unload plugin in {@link #getConfigurationValues()} method.<P />
	 * NOTE: Must not throw exceptions to avoid plugin disabling.
	 */
	void doAtStop();
}
