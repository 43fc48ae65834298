/*
 * Remote systems action whose entries live in ws-client.properties under the home directory from
 * JiraEnvUtils. It wraps the base class's add, save and delete actions so that, after each one,
 * the remote client is re-initialized by reflection. When that client class is present, changes
 * then apply without a restart.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.ComponentManager;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoapSystemsConfigAction extends AbstractRemoteSystemsAction {
	
	private static final Log LOG = LogFactory.getLog( SoapSystemsConfigAction.class );
	
	private static final String SOAP_CLIENT_CONFIG_FILE = "ws-client.properties";
	
	
	@Override
	protected File getConfigFile() {
		return new File( JiraEnvUtils.getKeplerHomeDirectory(), SOAP_CLIENT_CONFIG_FILE );
	}


	/**
	 * @see com.dorrizo.jira.plugins.commons.admin.AbstractRemoteSystemsAction#doSaveSystem()
	 */
	@Override
	public String doSaveSystem() 
	{
		// The base result is passed through unchanged; the reset runs whatever that result is.
		String ret = super.doSaveSystem();
		resetSoap();
		return ret;
	}


	/**
	 * @see com.dorrizo.jira.plugins.commons.admin.AbstractRemoteSystemsAction#doAdd()
	 */
	@Override
	public String doAdd() {
		String ret = super.doAdd();
		resetSoap();
		return ret;
	}


	/**
	 * @see com.dorrizo.jira.plugins.commons.admin.AbstractRemoteSystemsAction#doDelete()
	 */
	@Override
	public String doDelete() {
		String ret = super.doDelete();
		resetSoap();
		return ret;
	}


	/**
	 * Re-initializes the remote client, if it is available, so the changed systems are picked up.
	 */
	private void resetSoap() {	
		try {
			// The client class is loaded by name through ComponentManager's class loader, so there
			// is no compile-time dependency on it. Any failure here (missing class, missing method
			// or an error inside reinit) is caught and only logged as a warning.
			Class<?> clz = Class.forName( "com.dorrizo.jira.integration.sil.SILRemoteClient", true, ComponentManager.class.getClassLoader() );
			// reinit is invoked as a static no-argument method, hence the null target.
			clz.getMethod( "reinit" ).invoke( null );
			LOG.info( "Successfully re-initialized the remote client. No JIRA restart needed." );
		}
		catch( Exception e ) {
			LOG.warn( "Could not re-initialize SOAP systems on-the-fly. A JIRA restart is needed." );
		}
	}
	
}
