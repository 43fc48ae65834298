/*
 * Supplies the base lifecycle activator with this plugin's info file name and with the entity
 * model and entity group definitions it loads. Both are given as resource paths.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.dorrizo.jira.commons.jira.kconfig.AbstractBasicPluginLifecycleActivator;

/**
 * 
 * jJupin specific implementation
 * 
 */
public class PluginLifecycleSupportListener extends AbstractBasicPluginLifecycleActivator {

	/**
	 * The entity name and the entity group name share the value "maincp".
	 */
	private static final String CFG_LOADER_ENT = "maincp";
	private static final String CFG_LOADER_ENT_LOCATION = "/com/dorrizo/jira/plugins/jjupin/ofbiz/entitymodelJJupin.xml";
	private static final String CFG_LOADER_GRP = "maincp";
	private static final String CFG_LOADER_GRP_LOCATION = "/com/dorrizo/jira/plugins/jjupin/ofbiz/entitygroupJJupin.xml";

	@Override
	protected String getInfoFile() {
		return "KINFO";
	}

	@Override
	protected String getEntityGroupName() {
		return CFG_LOADER_GRP;
	}

	@Override
	protected String getEntityGroupLocation() {
		return CFG_LOADER_GRP_LOCATION;
	}

	@Override
	protected String getEntityName() {
		return CFG_LOADER_ENT;
	}

	@Override
	protected String getEntityLocation() {
		return CFG_LOADER_ENT_LOCATION;
	}

}
