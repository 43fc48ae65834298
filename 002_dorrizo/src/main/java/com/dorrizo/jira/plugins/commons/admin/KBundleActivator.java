/*
 * Plugin lifecycle activator that gives its base class the info file name "KINFO" and a null
 * entity location.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.dorrizo.jira.commons.jira.kconfig.AbstractBasicPluginLifecycleActivator;

/**
 * The entry point of this bundle.
 */
public class KBundleActivator extends AbstractBasicPluginLifecycleActivator {

	@Override
	protected String getEntityLocation()
	{
		return null;
	}

	@Override
	protected String getInfoFile()
	{
		return "KINFO";
	}
}
