/*
 * Admin action for the general SIL settings: script caching and cache size, warnings, email
 * template directory, charset, email language and mail sender. The constructor copies the stored
 * settings into fields, the string setters convert submitted text, and doSave writes everything
 * back through SILGeneralConfiguration. doClearCache only empties the script cache. Booleans and
 * the cache size are exposed as strings, so form values round-trip through String.valueOf and
 * Boolean.valueOf.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.MailSender;
import com.dorrizo.sil.email.MailSenderRegistry;
import com.dorrizo.sil.lang.executors.ScriptCache;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings( "serial" )
public class SILParametersAction extends JiraWebActionSupport {

	private static final Log LOG = LogFactory.getLog( SILParametersAction.class );
	

	/**
	 * Form state mirrored from SILGeneralConfiguration. emailLang holds an EmailLanguage constant
	 * name, and mailSender holds a MailSender key or null when no sender is configured.
	 */
	private boolean caching;
	private int cacheSize;
 	private boolean warnings;
 	private String emailDir;
 	private String charset;
 	private String emailLang;
 	private String mailSender;

	private String successMessage;

	
	public SILParametersAction() {
		caching = SILGeneralConfiguration.cachingEnabled();
		cacheSize = SILGeneralConfiguration.getSilCacheSize();
		warnings = SILGeneralConfiguration.warningsEnabled();
		emailDir = SILGeneralConfiguration.getEmailTemplateDirParam();
		emailLang = SILGeneralConfiguration.getEmailLanguage().name();
		MailSender ms = SILGeneralConfiguration.getMailSender();
		mailSender = ( ms != null ) ? ms.getKey() : null;
		charset = SilConfigurationProvider.getCharset().name();
	}


	public String doSave()
	{	      	
		try {
			SILGeneralConfiguration.setCachingEnabled( Boolean.valueOf( getCaching() ) );
			SILGeneralConfiguration.setSilCacheSize( StringUtils.intValue( getCacheSize(), 100 ) );

			// The script cache is emptied right after the caching switch and size are stored, so
			// it restarts under the new settings.
			ScriptCache.reset();
	    	
			SILGeneralConfiguration.setWarningsEnabled( warnings );
			// A charset that trims to null is stored as null, matching the "" entry labelled
			// "-Platform default-". Charset.forName throws for an unknown name, which ends up in
			// the catch below.
			SILGeneralConfiguration.setCharset( StringUtils.trim( charset ) != null ? Charset.forName( charset ) : null );
	    	
			SILGeneralConfiguration.setEmailTemplateDir( this.emailDir );
			// EmailLanguage.valueOf throws for an unknown or null name. The catch turns that into
			// a form error, while the settings written above remain saved.
			SILGeneralConfiguration.setEmailLanguage( EmailLanguage.valueOf( emailLang ) );
			SILGeneralConfiguration.setMailSender( mailSender );

			this.successMessage = this.getI18nHelper().getText( "sil.configuration.saved.success" );
		}
		catch( Throwable t ) {
			LOG.error( t.getMessage(), t );
			addErrorMessage( this.getI18nHelper().getText( "sil.configuration.generic.error", t.getMessage() ) );
		}
    	
		return SUCCESS;
	}
	

	/**
	 * Only resets the script cache. On failure the success message is cleared and a generic error
	 * without detail is shown.
	 */
	public String doClearCache()
	{
		try {
			ScriptCache.reset();
			this.successMessage = this.getI18nHelper().getText( "sil.configuration.silcaching.clear.cache.success" );
		}
		catch( Throwable t ) {
			LOG.error( t.getMessage(), t );
			this.successMessage = null;
			addErrorMessage( this.getI18nHelper().getText( "sil.configuration.generic.error", "" ) );
		}
    	
		return SUCCESS;
	}
	

	/**
	 * @see com.atlassian.jira.web.action.JiraWebActionSupport#execute()
	 */
	@Override
	protected String doExecute() throws Exception {
		// A plain view changes nothing; the fields already hold the stored values from the
		// constructor.
		return SUCCESS;
	}
	

	/**
	 * @return Value of property caching.
	 */
	public String getCaching() {
		return String.valueOf( caching );
	}

	
	/**
	 * @param caching New value of property caching.
	 */
	public void setCaching(String caching) {
		// Any text other than "true", ignoring case, turns caching off.
		this.caching = Boolean.valueOf( caching );
	}


	/**
	 * @return Value of property cacheSize.
	 */
	public String getCacheSize() {
		return String.valueOf( cacheSize );
	}


	/**
	 * @param cacheSize New value of property cacheSize.
	 */
	public void setCacheSize(String cacheSize) {
		// Parsed through StringUtils.intValue, with 100 passed as the fallback value.
		this.cacheSize = StringUtils.intValue( cacheSize, 100 );
	}

	
	public String getWarnings() {
		return String.valueOf( warnings );
	}

	
	public void setWarnings(String warnings) {
		this.warnings = Boolean.valueOf( warnings );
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
	
	
	/**
	 * Insertion-ordered map. The "" platform-default entry comes first, then each JVM charset in
	 * the sorted order of Charset.availableCharsets, keyed by canonical name and mapped to its
	 * display name.
	 */
	public Map<String, String> getAvailableCharsets() 
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		ret.put( "", "-Platform default-" );
		Map<String, Charset> m = Charset.availableCharsets();
		
		for( Map.Entry<String, Charset> me : m.entrySet() ) {
			ret.put( me.getKey(), me.getValue().displayName() );
		}
		
		return ret;
	}
	
	
	public String getEmailDir() {
		return emailDir;
	}
	
	
	public void setEmailDir(String emailDir) {
		this.emailDir = emailDir;
	}
	
	
	public String getCharset() {
		return charset;
	}
	
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	
	public String getEmailLang() {
		return emailLang;
	}
	
	
	public void setEmailLang(String emailLang) {
		this.emailLang = emailLang;
	}

	
	public EmailLanguage[] getLanguages() {
		return EmailLanguage.values();
	}
	
	
	public String getMailSender() {
		return mailSender;
	}


	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}


	public Collection<MailSender> getMailSenders() {
		return MailSenderRegistry.getInstance().getAllMailSenders();
	}
}
