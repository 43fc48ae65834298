/*
 * Admin action that gives its view every custom field object from the custom field manager,
 * passing the plugin configuration on to GeneralParameters.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin;

import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.plugins.commons.admin.GeneralParameters;

import java.util.List;

public class CustomFieldUsage extends GeneralParameters {

    private static final long serialVersionUID = 6884444780811577538L;
    
    public CustomFieldUsage(PluginConfigurationService pluginConfig) {
		super( pluginConfig );
	}

	public List<CustomField> getCustomFields() {
        return JiraManagers.getCustomFieldManager().getCustomFieldObjects();
    }

    
}
