package com.dorrizo.jira.commons.jira.kconfig.impl;

import java.io.Serializable;

/**
 * A plugin known to the configuration store: the KPlugins row's id and plugin name.
 */
public class PluginDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String pluginName;

	/**
	 * An id of 0 or less means the store assigns one when the definition is added.
	 */
	public PluginDefinition(long id, String pluginName) {
		this.id = id;
		this.pluginName = pluginName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPluginName() {
		return pluginName;
	}

	@Override
	public String toString() {
		return "PluginDefinition{" +
				  "id=" + id +
				  ", pluginName='" + pluginName + '\'' +
				  '}';
	}
}
