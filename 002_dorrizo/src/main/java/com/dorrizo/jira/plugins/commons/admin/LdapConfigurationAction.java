/*
 * Admin action that edits the LDAP connection settings (base DN, user, password, URL and directory
 * type) held in SILGeneralConfiguration. The constructor preloads the stored values so the form
 * shows them, and submitted form values reach the fields through the setters. doSave writes all
 * five values back, then rebuilds the LDAP user configuration from the SIL configuration.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.ldap.LDAPDirectories;
import com.dorrizo.sil.ldap.LDAPUserConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration action for LDAP directory.
 */
@SuppressWarnings( "serial" )
public class LdapConfigurationAction extends JiraWebActionSupport {

	private static final Log LOG = LogFactory.getLog( LdapConfigurationAction.class );
	
	private String ldapUser;
	private String ldapPassword;
	private String ldapBaseDN;
	private String ldapUrl;
	private String ldapDirectory;
	
	private String successMessage;
	
	public LdapConfigurationAction() 
	{
		ldapBaseDN = SILGeneralConfiguration.getLdapBaseDN();
		ldapUser = SILGeneralConfiguration.getLdapUser();
		ldapPassword = SILGeneralConfiguration.getLdapPassword();
		ldapUrl = SILGeneralConfiguration.getLdapUrl();
		ldapDirectory = SILGeneralConfiguration.getLdapDirectory();
	}


	public String doSave()
	{	
		try {
			SILGeneralConfiguration.setLdapBaseDN( ldapBaseDN );
			SILGeneralConfiguration.setLdapUser( ldapUser );
			SILGeneralConfiguration.setLdapPassword( ldapPassword );
			SILGeneralConfiguration.setLdapUrl( ldapUrl );
			SILGeneralConfiguration.setLdapDirectory( ldapDirectory );
			
			// The reset runs only after all five values are stored, so the LDAP user configuration
			// is rebuilt from the new settings.
			LDAPUserConfig.reset( SilConfigurationProvider.getConfig() );
			
			this.successMessage = this.getI18nHelper().getText( "sil.configuration.saved.success" );
		}
		catch( Throwable t ) {
			// Any failure, runtime errors included, is logged and shown as a form error. SUCCESS
			// is returned either way, and setters that ran before the failure stay applied.
			LOG.error( t.getMessage(), t );
			addErrorMessage( this.getI18nHelper().getText( "sil.configuration.generic.error", t.getMessage() ) );
		}
    	
		return SUCCESS;
	}
	
	
	public String getLdapUser() {
		return ldapUser;
	}
	
	
	public void setLdapUser(String ldapUser) {
		this.ldapUser = ldapUser;
	}
	
	
	public String getLdapPassword() {
		return ldapPassword;
	}
	
	
	public void setLdapPassword(String ldapPassword) {
		this.ldapPassword = ldapPassword;
	}
	
	
	public String getLdapBaseDN() {
		return ldapBaseDN;
	}
	
	
	public void setLdapBaseDN(String ldapBaseDN) {
		this.ldapBaseDN = ldapBaseDN;
	}
	
	
	public String getLdapUrl() {
		return ldapUrl;
	}


	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}


	public String getLdapDirectory() {
		return ldapDirectory;
	}
	
	
	public void setLdapDirectory(String ldapDirectory) {
		this.ldapDirectory = ldapDirectory;
	}

	
	public String getMessage() {
		return successMessage;
	}

	
	public void setMessage(String message) {
		this.successMessage = message;
	}

	
	/**
	 * True only when the success message trims to a non-null value, which tells the page whether
	 * to render it.
	 */
	public boolean hasMessage() {
		return StringUtils.trim( successMessage ) != null;
	}
	
	
	/**
	 * Every LDAPDirectories constant, offered as the choices for the directory type.
	 */
	public LDAPDirectories[] getLdapDirectories() {
		return LDAPDirectories.values();
	}
}
