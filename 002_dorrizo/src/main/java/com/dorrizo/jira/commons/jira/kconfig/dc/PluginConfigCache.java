/*
 * Holds PluginConfValue objects in memory, keyed only by configuration name. Null arguments are
 * ignored by put and remove, and get returns null for them. reset empties the whole cache at once.
 */
package com.dorrizo.jira.commons.jira.kconfig.dc;

import com.dorrizo.jira.commons.jira.kconfig.impl.PluginConfValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PluginConfigCache {
	/**
	 * The synchronized wrapper locks each single map call; a sequence such as get then put is not
	 * atomic as a whole.
	 */
	private Map<String, PluginConfValue> map = Collections.synchronizedMap(new HashMap<String, PluginConfValue>());

	public void putConfig(PluginConfValue config) {
		if (config == null) {
			return;
		}

		// The plugin id is not part of the key, so a config with the same name from another plugin
		// replaces the earlier entry.
		map.put(config.getName(), config);
	}

	public void removeConfig(String configName) {
		if (configName == null) {
			return;
		}

		map.remove(configName);
	}

	public PluginConfValue getConfig(String configName) {
		if (configName == null) {
			return null;
		}

		return map.get(configName);
	}

	public void reset() {
		map.clear();
	}

}
