package com.dorrizo.sil.rest;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST client code that is able to load and invoke REST services.
 * 
 * 
 */
public class RestClient {


	/* =====================================================
	 *  Constants
	 * =====================================================
	 */
	
	/**
	 * A logger for this class.
	 */
	private static final Log LOG = LogFactory.getLog(RestClient.class);
	

	/**
	 * Name of the properties file with service definitions.
	 */
	public static final String REST_SERVICE_CONFIG_FILE = "rest-client.properties";
	
	/**
	 * Path of the method for running a script file on the remote server
	 */
	private static final String REST_RUNFILEURL = "/rest/dorrizo/commons/latest/api/runFileScript";

	/**
	 * Path of the method for getting results
	 */
	private static final String REST_RESULTURL = "/rest/dorrizo/commons/latest/api/getResult";
	
	/**
	 * A RW lock for caching purposes 
	 */
	private final static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	/**
	 * Cache with REST service configurations
	 */
	private static Map<String, RestServiceConfig> restConfigs = new HashMap<String, RestServiceConfig>();
	/**
	 * Last-modified time of the config file when a config was last stored. One value is shared by
	 * all systems.
	 */
	private static volatile long restConfigsTs = 0;
	
	/**
	 * Only exactly 200 is accepted; any other status, including other 2xx codes, raises
	 * RestCallException.
	 */
	private static final int HTTP_STATUS_OK = 200;
	
	
	/**
	 * The following system properties are expected to configure the Apache http client's proxy.
	 */
	
	private static final String KEPLER_PROXY_URI = "kepler.proxy.uri";
	/**
	 * These settings are read only when a proxy URI is present.
	 */
	private static final String KEPLER_PROXY_HOST = "kepler.proxy.host";
	private static final String KEPLER_PROXY_PORT = "kepler.proxy.port";
	private static final String KEPLER_PROXY_USERNAME = "kepler.proxy.username";
	private static final String KEPLER_PROXY_PASSWORD = "kepler.proxy.password";
	private static final String KEPLER_PROXY_REALM = "kepler.proxy.realm";
	private static final String KEPLER_PROXY_NTDOMAIN = "kepler.proxy.ntdomain";
	private static final String KEPLER_PROXY_THISCOMPNAME = "kepler.proxy.localmachine";
	

	/* =====================================================
	 *  Public API
	 * =====================================================
	 */

	/**
	 * Looks up the properties in the rest-client.properties configuration file in the kepler home directory.
	 * @param system - name of the system to look up
	 * @return A rest service config for the exactly the specified system.
	 */
	public static RestServiceConfig loadRestService(String system) {
		
		RestServiceConfig restCfg = getCachedRestServiceConfig(system);
		
		// A cached config is reused only while the file's last-modified time equals restConfigsTs.
		// Any change to the file forces a reread.
		File confFile = new File(SilConfigurationProvider.getKeplerHomeDirectory(), REST_SERVICE_CONFIG_FILE);
		
		// this is a shortcut if the configuration for this system is already configured & the config file was not changed
		// when taking the last modification into account this is still a race condition, but that is not so important as the user would be getting an
		// old config which is still valid, therefore we know that the old one works (technicaly) so we opt for more speed here instead
		if (restCfg!=null && restConfigsTs == confFile.lastModified())
			return restCfg;

		if (restConfigsTs != confFile.lastModified()) {
			try {
				rwLock.writeLock().lock();
				restConfigs.clear();
			} finally {
				rwLock.writeLock().unlock();
			}
		}

		Properties configProperties = new Properties();
				
		// A missing file leaves the properties empty, so every lookup returns null.
		if(!confFile.exists()) {
			String msg = String.format("REST client configuration file (%s) is not in the configuration directory (kepler).", confFile.getAbsolutePath());
			LOG.info(msg);			
			
		} else {
			
			Reader r = null;
			
			try {
				
				r = new FileReader(confFile);
				
				configProperties.load(r);
			
			} catch (IOException e) {
				// A read failure is logged and the lookup continues with whatever was loaded.
				String msg = String.format("REST client configuration file (%s) was not read correctly. Mappings may be missing", confFile.getAbsolutePath());
				LOG.warn(msg, e);
				
			} finally {
				if (r!=null)
					try {
						r.close();
					} catch (Exception e) {
						LOG.error("Cannot close a simple file ?!?");
					}
			}
			
		}
		
		
		// For system "jira" the keys read are "jira" (base URL), "jira.user" and "jira.password".
		String sysURL = configProperties.getProperty(system);
		
		// Unknown systems are not cached. Callers get null, and postTask/getTaskResult reject a
		// null config.
		if (sysURL == null)
			return null;
		
		String userName = configProperties.getProperty(system+".user");
		String userPass = configProperties.getProperty(system+".password");

		restCfg = new RestServiceConfig(sysURL, userName, userPass);
		storeRestServiceConfigInCache(system, restCfg);

		// Stored after the cache entry. Because the stamp is shared, reading one system marks
		// every cached system as current.
		restConfigsTs = confFile.lastModified();
		
		return restCfg;
	}
	
	/**
	 * Schedules execution of the file stored in program (Kepler notation) with parameters specified in
	 * args.
	 * @param cfg - REST code configuration
	 * @param program - Script to invoke, in Kepler path notation (ie. kepler:dir1/dir2/filename.ext)
	 * @param args - List of string parameters to provide to the script
	 * @return Returns a job KEY on the remote system that may later be used to obtain results of the execution
	 */
	public static int postTask(RestServiceConfig cfg, String program, List<String> args) throws RestCallException {
		
		
		if(cfg == null){
			String msg = String.format("Could not post task (%s) on non-configured service ...",program);
			LOG.error(msg);
			throw new RestCallException(msg);
		}

		// The configured base URL is prefixed directly to the API path.
		WebResource.Builder builder = prepareBuilder(cfg.getURL() + RestClient.REST_RUNFILEURL, cfg.getUsername(), cfg.getPassword());
		
		
		MultivaluedMap<String, String> mapArgs = new Form();
		mapArgs.add("scriptPath", program);
		// The whole list is stored under one key, so each element is sent as its own "args" form
		// value.
		mapArgs.put("args", args);
		
		
		ClientResponse response = builder
			.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
			.accept(MediaType.APPLICATION_JSON)
			.post(ClientResponse.class, mapArgs);
		
		
		if (response.getStatus() != HTTP_STATUS_OK) {
			String msg = String.format("Failed : HTTP error code : %d.",response.getStatus());
			LOG.error(msg);
			response.close();
			throw new RestCallException(msg);
		}

		ScheduleResponse resp = response.getEntity(ScheduleResponse.class);
		
		// Succeeds only when an entity was returned and it carries no error.
		if (resp != null && resp.error == null) {
			LOG.debug("Performed rest call, all ok, key is " + resp.key);
			return resp.key;
			
		} else {
			String msg = String.format("REST call error (%s).",resp!=null?resp.error:"unspecified");
			LOG.error(msg);
			throw new RestCallException(msg);
		}
	}

	/**
	 * Obtains result for the task belonging to the key
	 * @param cfg - REST code configuration
	 * @param key - job key returned by postTask
	 * @return The execution result of the task
	 */
	public static ScriptExecutionResponse getTaskResult(RestServiceConfig cfg, int key) throws RestCallException {
		
		if(cfg == null){
			String msg = String.format("Could not get task execution result (key=%d) on non-configured service ...",key);
			LOG.error(msg);
			throw new RestCallException(msg);
		}

		WebResource.Builder builder  = prepareBuilder(cfg.getURL() + RestClient.REST_RESULTURL, cfg.getUsername(), cfg.getPassword());
		
		MultivaluedMap<String, String> mapArgs = new Form();
		mapArgs.add("key", String.valueOf(key));
		
		ClientResponse response = builder
			.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
			.accept(MediaType.APPLICATION_JSON)
			.post(ClientResponse.class, mapArgs);

		if (response.getStatus() != HTTP_STATUS_OK) {
			String msg = String.format("Failed : HTTP error code : %d.",response.getStatus());
			LOG.error(msg);
			response.close();
			throw new RestCallException(msg);
		}

	// Returned as is; the caller inspects isRunning, isOk and error.
	return response.getEntity(ScriptExecutionResponse.class);

	}

	
	/* =====================================================
	 *  Implementation
	 * =====================================================
	 */

	private static String base64(String input) {
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Base64OutputStream out = new Base64OutputStream(baos, true, 0, null);
			
			// Uses the platform default charset.
			out.write(input.getBytes());
			out.flush();
			// close() writes the final padded block. The bytes are incomplete until then, so it
			// must come before toByteArray().
			out.close();
				
			// Trim removes any surrounding whitespace.
			return StringUtils.trim(new String(baos.toByteArray()));
			
		} catch (IOException e) {
			String msg = String.format("IOException while encoding into base64(%s)",e.toString());
			LOG.error(msg, e);
			throw new SILException(msg, e);
		}
	}
	

	private static void storeRestServiceConfigInCache(String system, RestServiceConfig restCfg) {
		try {
			rwLock.writeLock().lock();
			restConfigs.put(system, restCfg);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	private static RestServiceConfig getCachedRestServiceConfig(String system) {
		try {
			rwLock.readLock().lock();
			return restConfigs.get(system);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Builds a new client on every call. A proxy is configured only when kepler.proxy.uri is set.
	 */
	private static WebResource.Builder prepareBuilder(String url, String username, String password) {
		
		// using the apache client since it supports proxies ...
				
		// wrap for proxy handling ...
		Client client = null;
		
		String proxyURI = StringUtils.trim(System.getProperty(KEPLER_PROXY_URI));
		
		if (proxyURI != null) {     
			
			DefaultApacheHttpClientConfig cc = new DefaultApacheHttpClientConfig();   
	        
			cc.getProperties().put("com.sun.jersey.impl.client.httpclient.proxyURI", proxyURI);
			
			// doing manual configuration
			String host = StringUtils.trim(System.getProperty(KEPLER_PROXY_HOST));  
			// -1 is passed as the default port.
			int port = StringUtils.intValue(System.getProperty(KEPLER_PROXY_PORT),-1);
			
			String puserName = StringUtils.trim(System.getProperty(KEPLER_PROXY_USERNAME));  
			String ppassword = StringUtils.trim(System.getProperty(KEPLER_PROXY_PASSWORD));   
			
			String realm = StringUtils.trim(System.getProperty(KEPLER_PROXY_REALM));  
			String nt_domain = StringUtils.trim(System.getProperty(KEPLER_PROXY_NTDOMAIN));  			
			String thishost = StringUtils.trim(System.getProperty(KEPLER_PROXY_THISCOMPNAME)); 
			

			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Attempting to manually configure proxy: Realm %s, Host:port %s:%d Username:%s",realm,host,port,puserName));

			
			// Without an NT domain plain proxy credentials are set; with one, the NTLM variant
			// also takes the domain and local machine name.
			if (nt_domain == null) {
				cc.getState().setProxyCredentials(realm, host, port, puserName, ppassword);
			}
			else {
				
				if (LOG.isDebugEnabled())
					LOG.debug(String.format("Proxy is NTLM, so setting domain %s and local computer name to %s",nt_domain,thishost));
				
		        cc.getState().setProxyCredentials(realm, host, port, puserName, ppassword, nt_domain, thishost); 
			}
	         
	        client = ApacheHttpClient.create(cc);  
		
		} else {  
		
			client = Client.create();  
			
		} 

		WebResource wres = client.resource(url);
		
		WebResource.Builder builder = wres.getRequestBuilder();
		
		// Basic auth is added only when both username and password are non-null.
		if(username != null && password != null) {
			
			// For "a:b" the header is "Basic YTpi".
			builder = builder.header("Authorization", "Basic " + base64(username + ":" + password));
		}

		return builder;
	}
}
