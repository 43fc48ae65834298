package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dorrizo.common.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lists, adds, edits and deletes the remote systems of a properties file: for system "jira" the
 * keys "jira" (base URL), "jira.user" and "jira.password", as the remote clients read them.
 */
@SuppressWarnings( "serial" )
public abstract class AbstractRemoteSystemsAction extends JiraWebActionSupport {

	private static final Log LOG = LogFactory.getLog( AbstractRemoteSystemsAction.class );

	private static final String USER_SUFFIX = ".user";
	private static final String PASSWORD_SUFFIX = ".password";

	private String system;
	private String systemUrl;
	private String systemUser;
	private String systemPassword;

	private String successMessage;

	/**
	 * @return the properties file that holds the systems
	 */
	protected abstract File getConfigFile();


	/**
	 * Writes the form's URL, user and password for the named system; an empty user or password
	 * removes that key.
	 */
	public String doSaveSystem()
	{
		String name = StringUtils.trim( system );
		if( name == null ) {
			addErrorMessage( getI18nHelper().getText( "sil.configuration.generic.error", "no system name" ) );
			return SUCCESS;
		}
		try {
			Properties props = load();
			props.setProperty( name, systemUrl != null ? systemUrl.trim() : "" );
			putOrRemove( props, name + USER_SUFFIX, StringUtils.trim( systemUser ) );
			putOrRemove( props, name + PASSWORD_SUFFIX, systemPassword );
			store( props );
			setMessage( getI18nHelper().getText( "sil.configuration.saved.success" ) );
		}
		catch( IOException e ) {
			LOG.error( e.getMessage(), e );
			addErrorMessage( getI18nHelper().getText( "sil.configuration.generic.error", e.getMessage() ) );
		}
		return SUCCESS;
	}


	/**
	 * Adds the form's system; a name already in the file is refused.
	 */
	public String doAdd()
	{
		String name = StringUtils.trim( system );
		if( name != null && load().getProperty( name ) != null ) {
			addErrorMessage( getI18nHelper().getText( "sil.configuration.generic.error", "system " + name + " already exists" ) );
			return SUCCESS;
		}
		return doSaveSystem();
	}


	/**
	 * Removes the named system with its user and password; a name not in the file is refused.
	 */
	public String doDelete()
	{
		String name = StringUtils.trim( system );
		Properties props = load();
		if( name == null || props.getProperty( name ) == null ) {
			addErrorMessage( getI18nHelper().getText( "sil.configuration.generic.error", "unknown system " + system ) );
			return SUCCESS;
		}
		try {
			props.remove( name );
			props.remove( name + USER_SUFFIX );
			props.remove( name + PASSWORD_SUFFIX );
			store( props );
			setMessage( getI18nHelper().getText( "sil.configuration.saved.success" ) );
		}
		catch( IOException e ) {
			LOG.error( e.getMessage(), e );
			addErrorMessage( getI18nHelper().getText( "sil.configuration.generic.error", e.getMessage() ) );
		}
		return SUCCESS;
	}


	/**
	 * @return the configured systems sorted by name, each as { name, url, user }
	 */
	public List<String[]> getSystems()
	{
		Properties props = load();
		List<String[]> ret = new ArrayList<String[]>();
		for( String key : new TreeSet<String>( props.stringPropertyNames() ) ) {
			if( key.endsWith( USER_SUFFIX ) || key.endsWith( PASSWORD_SUFFIX ) ) {
				continue;
			}
			ret.add( new String[] { key, props.getProperty( key ), props.getProperty( key + USER_SUFFIX, "" ) } );
		}
		return ret;
	}


	/**
	 * A missing or unreadable file gives no systems.
	 */
	private Properties load()
	{
		Properties props = new Properties();
		File f = getConfigFile();
		if( f.exists() ) {
			try( Reader r = new FileReader( f ) ) {
				props.load( r );
			}
			catch( IOException e ) {
				LOG.warn( String.format( "Cannot read %s", f.getAbsolutePath() ), e );
			}
		}
		return props;
	}


	private void store( Properties props ) throws IOException
	{
		try( Writer w = new FileWriter( getConfigFile() ) ) {
			props.store( w, null );
		}
	}


	private static void putOrRemove( Properties props, String key, String value )
	{
		if( value == null || value.isEmpty() ) {
			props.remove( key );
		}
		else {
			props.setProperty( key, value );
		}
	}


	public String getSystem() {
		return system;
	}


	public void setSystem(String system) {
		this.system = system;
	}


	public String getSystemUrl() {
		return systemUrl;
	}


	public void setSystemUrl(String systemUrl) {
		this.systemUrl = systemUrl;
	}


	public String getSystemUser() {
		return systemUser;
	}


	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}


	public void setSystemPassword(String systemPassword) {
		this.systemPassword = systemPassword;
	}


	public String getMessage() {
		return successMessage;
	}


	public void setMessage(String message) {
		this.successMessage = message;
	}


	public boolean hasMessage() {
		return StringUtils.trim( successMessage ) != null;
	}
}
