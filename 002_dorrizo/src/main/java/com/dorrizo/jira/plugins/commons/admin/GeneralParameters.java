/*
 * Admin web action that lets an administrator pick one plugin from the configuration service, view
 * its key/value parameters and save edited values back. The selected plugin name is kept in the
 * HTTP session under "katl.selectedplugin", and the constructor restores it and runs execute()
 * right away so the values are loaded before rendering. execute() dispatches on the request
 * parameter "action": a missing value or "view" only loads values, while "submit" loads them and
 * then saves each "prm_"-prefixed parameter whose value differs. Around both branches it compares
 * the mail template directory before and after, and moves the old directory's content to the new
 * one when the request sets moveMailDir to true.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.ldap.LDAPUserConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webwork.action.ActionContext;

/**
 * The screen to configure commons module parameters.
 */
public class GeneralParameters extends JiraWebActionSupport {

	/**
     * For serialization.
     */
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog( GeneralParameters.class );

    /**
     * selectedPluginId is derived from selectedPlugin by setSelectedPlugin. 0 means no plugin, and
     * only ids above 0 make doViewAction load values.
     */
    private String selectedPlugin = null;
    private long selectedPluginId = 0;
    
    /**
     * Both messages are shown on the page: savedMessage holds the formatted save time and
     * errorMessage the last failure. Code that sets one usually clears the other.
     */
    private String savedMessage;
    private String errorMessage;

	private PluginConfigurationService service;
	
	/**
	 * Cached parameters of the selected plugin. It stays null until doViewAction loads it, and
	 * saveParameter updates it in place so the page shows the new values.
	 */
	private Map<String, String> pluginConfigurationValues = null;

    public GeneralParameters( PluginConfigurationService service ) 
    {
    	// The service must be assigned before the restore below, because setSelectedPlugin looks
    	// up the plugin id through it.
    	this.service = service;
        // if we already have the selected plugin name in session, restore it.
        String selPlg = (String) ActionContext.getSession().get( "katl.selectedplugin" );
        if( null != StringUtils.trim( selPlg ) ) {
	        this.setSelectedPlugin( selPlg );
	        // execute reads the current request's action parameter, so a "submit" request is
	        // already processed here during construction.
	        this.execute();
        }
    }
    
    
    public PluginConfigurationService getPluginConfigurationService() {
		return service;
	}


    public void setPluginConfigurationValues(Map<String, String> pluginConfigurationValues) {
		this.pluginConfigurationValues = pluginConfigurationValues;
	}

    
    /**
     * Plugin names are sorted, then an empty entry is inserted at index 0 for the "none selected"
     * choice. For example, {1:"b", 2:"a"} gives ["", "a", "b"]; duplicate names are kept.
     */
    public List<String> getAllPlugins() 
    {
        Map<Long, String> plugins = service.getPlugins();
        List<String> ret = new ArrayList< String >();
        ret.addAll( plugins.values() );
        Collections.sort( ret );
        ret.add( 0, "" );
        return ret;
    }
    
    
    /**
     * Returns the keys in sorted order so the page lists parameters alphabetically, or null when
     * no plugin values are loaded.
     */
    public List<String> getPluginConfigurationKeys()
    {
    	if( pluginConfigurationValues == null ) return null;
    	
    	List<String> ret = new ArrayList< String >();
    	ret.addAll( pluginConfigurationValues.keySet() );
    	Collections.sort( ret );
    	return ret;
    }
    

    public Map<String, String> getPluginConfigurationValues() {
		return pluginConfigurationValues;
	}

    
    public String getSavedMessage()
    {
        return savedMessage;
    }
    
    
    public void setSavedMessage( String savedMessage )
    {
        this.savedMessage = savedMessage;
    }


    public String getErrorMessage()
    {
        return errorMessage;
    }


    public void setErrorMessage( String errorMessage )
    {
        this.errorMessage = errorMessage;
    }


    public String getSelectedPlugin()
    {       
        return selectedPlugin;
    }

    
    public long getSelectedPluginId() 
    {
		return selectedPluginId;
	}

    
    public void setSelectedPlugin( String selectedPlugin ) 
    {
        // The id is looked up only when the trimmed name is non-null; otherwise it resets to 0,
        // which stops doViewAction from loading values.
        selectedPluginId = StringUtils.trim( selectedPlugin )!= null ? service.getPluginId( selectedPlugin ) : 0;
        this.selectedPlugin = selectedPlugin;
    }


    public String getBaseUrl(){
        return JiraManagers.getApplicationProperties().getString( "jira.baseurl" );
    }
    
    public String getMailDirectory(){
        return PluginConfiguration.getConfigValue( this.getClass(), "Email Template Directory" );
    }
    
    /**
     * Form field name of the template directory parameter, "prm_Email Template Directory".
     * doSaveAction strips the "prm_" prefix to get back to the configuration key.
     */
    public String getMailDirElementName() {
    	
    	StringBuilder name = new StringBuilder( "prm_" ) ;
    	name.append( "Email Template Directory" );
    	return name.toString();
    }

    /**
     * Redirects users without administration rights away from this screen.
     *
     * @return an empty string
     */
    public String checkPermissions( )    {
      
        //check if we have global permissions
        boolean admin = new UserIsAdministratorCondition(). shouldDisplay(getLoggedInApplicationUser());
        
        // A user holding neither admin permission is redirected. The method returns "" in both
        // cases.
        if( ! admin) {
            try {
                ActionContext.getResponse().sendRedirect( ActionContext.getRequest().getContextPath() + "/secure/KRedirectParameters.jspa");
            } catch( IOException e ) {
                // A failed redirect is logged and rethrown as a SILException wrapping the
                // IOException.
                String msg = "Error occured while redirecting to Dashboard";
                LOG.error( msg );
                throw new SILException( msg, e );
            }
        }
        return "";
    }

    
    public boolean showGeneralParams() 
    {
        // Boolean.valueOf gives false for null and for any text other than "true", ignoring case.
        return Boolean.valueOf( PluginConfiguration.getConfigValue( this.getClass(), "General parameters for all plugins") );
    }
    
    public boolean getShowRawParameters(){
        return CommonsConfiguration.showRawParameters();
    }
    
    
    public String execute() 
    {
    	// Captured before the action runs, because saving may change the configured template
    	// directory.
    	File oldTplDir = SilConfigurationProvider.getMailTemplatesDirectory();
    	
        String action = normalizeValue( ActionContext.getRequest().getParameterMap().get( "action" ) );

        // Any other action value runs neither branch and only goes through the directory check
        // below.
        if( action == null || "view".equals( action ) ) {
            
            this.doViewAction();
            
        } else if( "submit".equals( action ) ) {
            
            this.doSaveAction();
        }

		File newTplDir = SilConfigurationProvider.getMailTemplatesDirectory();
		
        Object objMoveMap = ActionContext.getRequest().getParameterMap().get("moveMailDir");
		// Only the first value of moveMailDir counts; when it is absent, the value is "false".
		String userCopyOption =  ( objMoveMap != null ) ? (((String[])objMoveMap))[0] : "false";
		    if (LOG.isDebugEnabled())   {
		        LOG.debug(String.format("UI user option Y/N=true/false to copy email template folder content: origRequest:%s, option=%s" , objMoveMap, userCopyOption));
		    }
		// Content moves only when the directory actually changed and the user asked for it. An I/O
		// failure is only logged, and SUCCESS is still returned.
		if( !oldTplDir.equals( newTplDir)  && Boolean.valueOf(userCopyOption).booleanValue()) 
		{
			try {
				FileUtils.moveDirectoryContent( oldTplDir, newTplDir );
			} catch (IOException e) {
				LOG.error("Unexpected I/O Error.", e );
			}			
		}
		return SUCCESS;
	}
    
    protected void doViewAction() 
    {
    	LOG.debug( "Doing view action.");
    	
        if( LOG.isDebugEnabled() ) LOG.debug( String.format( "Params are: %s", ActionContext.getRequest().getParameterMap() ) );
        
        String selP = normalizeValue( ActionContext.getRequest().getParameterMap().get( "selectedPlugin" ) );
        if( selP != null ) {
            this.setSelectedPlugin( selP );
        }

        // store the selected plugin name in session so that when we come back, it is selected by default.
        if( selectedPlugin != null && ! selectedPlugin.equals( ActionContext.getSession().get( "katl.selectedplugin" ) ) ) {
            ActionContext.getSession().put( "katl.selectedplugin", selectedPlugin );
        }
        
        if( getSelectedPluginId() > 0 ) {
        	pluginConfigurationValues = service.getConfigurationValues( selectedPluginId );
        }
    }

    
    protected void doSaveAction() 
    {
        // Loads the current values first so each submitted value can be compared with its stored
        // original.
        this.doViewAction();
       
    	LOG.debug( "Doing save action.");
        
    	Map<?, ?> params = ActionContext.getRequest().getParameterMap();
        if( LOG.isDebugEnabled() ) LOG.debug( String.format( "Params are: %s", params ) );
    	
        if( params != null ) {
            if( this.validateResult( params ) ) 
            {
            	File sourceMailDir = null;
            	boolean moveMailDir = false;
            	
            	for( Map.Entry<?, ?> e : params.entrySet() ) 
            	{
                    String key = (String)e.getKey();
                    // Non-"prm_" parameters are skipped, except the moveMailDir flag. That flag
                    // snapshots the template directory before any "prm_" value in the loop changes
                    // it.
                    if( ! key.startsWith( "prm_" ) ) {
                    	if( key.equals( "moveMailDir" ) && normalizeValue( e.getValue() ).equals( "true" ) ) {
                    		sourceMailDir = SilConfigurationProvider.getMailTemplatesDirectory();
                    		moveMailDir = true;
                    	}
                    	continue;
                    }
                    // Without loaded values there is no selected plugin to save to, so "prm_"
                    // parameters are ignored.
                    if( pluginConfigurationValues == null ) {
                    	continue;
                    }
                    // For example, "prm_Email Template Directory" becomes "Email Template
                    // Directory". That key is used both for the service write and for the original
                    // value lookup.
                    key = key.substring( "prm_".length() );
                    saveParameter( key, e.getValue(), pluginConfigurationValues.get( key ) );
                    
                    // The timestamp is refreshed for every "prm_" parameter, even unchanged ones.
                    // It uses dd/MM/yyyy HH:mm:ss with the request locale and the JVM default time
                    // zone.
                    this.setSavedMessage( DateUtils.formatDate( new Date(), ActionContext.getLocale(), TimeZone.getDefault(), "dd/MM/yyyy HH:mm:ss" ) );
                    this.setErrorMessage( null );
            	}
            	
            	if( moveMailDir ) {
            		File destMailDir = SilConfigurationProvider.getMailTemplatesDirectory();
            		// On a move failure, the saved message is replaced by an error that carries
            		// the exception text.
            		if( ! sourceMailDir.equals( destMailDir ) ) {
            			try {
							FileUtils.moveDirectoryContent( sourceMailDir, destMailDir );
						} catch( IOException ex ) {
							LOG.error( "Error in moving template directory content.", ex );
							this.setSavedMessage( null );
							this.setErrorMessage( String.format( "Error in moving template directory content: %s", ex.getMessage() ) );
						}
            		}
            	}

            	// sil config changed, reset!
            	if( getSelectedPlugin() != null && getSelectedPlugin().equals( "katl-commons" ) ) {
            		LDAPUserConfig.reset( SilConfigurationProvider.getConfig() );
            	}
            	
            } else {
                this.setSavedMessage( null );
            }
        }
    }
    
    
    /**
     * @param key
     * @param value
     * @param origValue
     */
    protected void saveParameter( String key, Object value, String origValue ) {
        
    	// A submitted value equal to the stored original is skipped, so the service is written
    	// only for real changes. A null original always counts as changed.
    	String actual = normalizeValue( value );
    	
    	if( actual.equals( origValue ) ) {
    		return;
    	}

    	if( LOG.isDebugEnabled() ) LOG.debug( String.format( "Saving parameter >>%s<<, original value was >>%s<<, new value is >>%s<<", key, origValue, actual ) );
    	
		// Writes through the service first, then mirrors the value into the cached map so the
		// redisplayed page matches the store.
		service.setConfigurationValue( selectedPluginId, key, actual );
		pluginConfigurationValues.put( key, actual );
    }

    
    /**
     * Reduces a request parameter to one string. null stays null, a String[] yields its first
     * element (or null when it is empty), and anything else yields toString(). For example,
     * {"a","b"} gives "a".
     */
    protected String normalizeValue( Object value ) 
    {
        if( value == null ) {
            return null;
        }
        
        if( value instanceof String[] ) {
            return ((String[])value).length > 0 ? ((String[])value)[0] : null;
        }
        
        return value.toString();
    }

    
    /**
     * Always accepts: it clears errorMessage and returns true. doSaveAction saves only when this
     * returns true.
     */
    protected boolean validateResult( Map<?, ?> params ) 
    {
        this.setErrorMessage( null );
        
        return true;
    }
}
