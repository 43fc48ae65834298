package com.dorrizo.jira.plugins.jjupin.services;

import com.atlassian.configurable.ObjectConfigurationProperty;

/**
 * One property of the SIL service's configuration form: its name, description, default value and
 * type (one of the ObjectConfigurationTypes, e.g. 0 for a string, 5 for a user).
 */
public class SILServiceConfigurationProperty extends ObjectConfigurationProperty {

	private static final long serialVersionUID = 1L;

	public SILServiceConfigurationProperty(String name, String description, String defaultValue, int type) {
		super(name, description, defaultValue, type);
	}
}
