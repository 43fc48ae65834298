/*
 * Serializable bean for one named configuration entry of a plugin. It holds a short value, a long
 * value, a default for each, and a last-update time in milliseconds. The shorter constructors
 * chain into the full one, filling missing values with null and the timestamp with the current
 * time. PluginConfValueOfbizImpl copies these fields to and from the KPluginsCfg entity and
 * refreshes the timestamp on insert and update.
 */
package com.dorrizo.jira.commons.jira.kconfig.impl;

import java.io.Serializable;

public class PluginConfValue implements Serializable {
	private static final long serialVersionUID = 6507252127341839605L;

	/**
	 * Owning plugin's id, exposed as getPluginId/setPluginId rather than as a row id of its own.
	 */
	private long id;
	private String configurationName;
	private String configurationValue;
	private String configurationDefaultValue;
	/**
	 * The long value and its default are kept as Strings, like the short pair, and are stored in
	 * the separate cfgLValue and cfgLDefaultValue columns.
	 */
	private String configurationLongValue;
	private String configurationLongDefaultValue;
	/**
	 * Milliseconds since the epoch; it becomes 0 when a stored row has no lastUpdated value.
	 */
	private long timestamp;

	/**
	 * Builds an entry with id 0, null name and values, and the current time as its timestamp.
	 */
	public PluginConfValue() {
		this(0, null, null, null);
	}

	public PluginConfValue(long id, String configurationName, String configurationValue, String configurationDefaultValue) {
		// The long value and long default are left null, and the entry is stamped with the current
		// time.
		this(id, configurationName, configurationValue, configurationDefaultValue, null, null, System.currentTimeMillis());
	}

	public PluginConfValue(long id, String configurationName, String configurationValue, String configurationDefaultValue, String configurationLongValue, String configurationLongDefaultValue) {
		this(id, configurationName, configurationValue, configurationDefaultValue, configurationLongValue, configurationLongDefaultValue, System.currentTimeMillis());
	}

	/**
	 * Only this constructor takes an explicit timestamp; PluginConfValueOfbizImpl uses it to
	 * rebuild entries from stored rows.
	 */
	public PluginConfValue(long id, String configurationName, String configurationValue, String configurationDefaultValue, String configurationLongValue, String configurationLongDefaultValue, long timestamp) {
		this.id = id;
		this.configurationName = configurationName;
		this.configurationValue = configurationValue;
		this.configurationDefaultValue = configurationDefaultValue;
		this.configurationLongValue = configurationLongValue;
		this.configurationLongDefaultValue = configurationLongDefaultValue;
		this.timestamp = timestamp;
	}

	public long getPluginId() {
		return id;
	}

	public void setPluginId(long id) {
		this.id = id;
	}

	public String getName() {
		return configurationName;
	}

	public void setName(String configurationName) {
		this.configurationName = configurationName;
	}

	public String getValue() {
		return configurationValue;
	}

	public void setValue(String configurationValue) {
		this.configurationValue = configurationValue;
	}

	public String getDefaultValue() {
		return configurationDefaultValue;
	}

	public void setDefaultValue(String configurationDefaultValue) {
		this.configurationDefaultValue = configurationDefaultValue;
	}

	public String getLongValue() {
		return configurationLongValue;
	}

	public void setLongValue(String configurationLongValue) {
		this.configurationLongValue = configurationLongValue;
	}

	public String getLongDefaultValue() {
		return configurationLongDefaultValue;
	}

	public void setLongDefaultValue(String configurationLongDefaultValue) {
		this.configurationLongDefaultValue = configurationLongDefaultValue;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * This text appears in the insert, update and error log messages of PluginConfValueOfbizImpl.
	 */
	@Override
	public String toString() {
		return "PluginConfValue{" +
				  "id=" + id +
				  ", configurationName='" + configurationName + '\'' +
				  ", configurationValue='" + configurationValue + '\'' +
				  ", configurationDefaultValue='" + configurationDefaultValue + '\'' +
				  ", configurationLongValue='" + configurationLongValue + '\'' +
				  ", configurationLongDefaultValue='" + configurationLongDefaultValue + '\'' +
				  ", timestamp=" + timestamp +
				  '}';
	}

	/**
	 * PluginConfValueOfbizImpl calls this on insert and update, overwriting any timestamp the
	 * caller set.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
