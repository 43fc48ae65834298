/*
 * Admin action for remote system entries that keeps them in rest-client.properties under the home
 * directory given by JiraEnvUtils, and also edits the stored list of REST users. The constructor
 * loads that list and requests the autocomplete and field web resources the page uses. doSave
 * trims the list, stores it and sets a success message.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.plugin.webresource.WebResourceManager;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;

import java.io.File;

public class RestSystemsConfigAction extends AbstractRemoteSystemsAction {
  
	private static final String REST_CLIENT_CONFIG_FILE = "rest-client.properties";
	
	private String restUsers;
	
	public RestSystemsConfigAction(WebResourceManager wrm) {
		restUsers = CommonsConfiguration.getRestUsers();
		
	    wrm.requireResource("jira.webresources:autocomplete");
	    wrm.requireResource("jira.webresources:jira-fields");
	    
	}
    
	public String doSave()
	{	      	
    	restUsers = StringUtils.trim( restUsers );
		CommonsConfiguration.setRestUsers( restUsers );
    	
		setMessage( this.getI18nHelper().getText( "sil.configuration.saved.success" ) );
		return SUCCESS;
	}


	@Override
	protected File getConfigFile() {
		return new File( JiraEnvUtils.getKeplerHomeDirectory(), REST_CLIENT_CONFIG_FILE );
	}
	
	
	public String getRestUsers() {
		return restUsers;
	}
	
	
	public void setRestUsers(String restUsers) {
		this.restUsers = restUsers;
	}
}
