/*
 * Configuration manager with no members of its own beyond a serial version id; it hands the plugin
 * configuration service to GeneralParameters and inherits everything else.
 */
package com.dorrizo.jira.plugins.commons.admin.mgr;

import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.plugins.commons.admin.GeneralParameters;

public class SILManager extends GeneralParameters {

   private static final long serialVersionUID = -4456369887823735489L;
   
   public SILManager(PluginConfigurationService jiraservice) {
		super(jiraservice);
	}

}
