package com.dorrizo.jira.plugins.jjupin.services;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.configurable.ObjectConfigurationImpl;
import com.atlassian.configurable.ObjectConfigurationProperty;
import com.atlassian.configurable.ObjectDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic service class that works with .sil script files.
 */
@SuppressWarnings({ "deprecation", "serial" })
public class SILService extends AbstractService {
	//================ Public Constants ========================================
	
	public static final String PROP_FILE = "SIL Script";
	public static final String PROP_USER = "User";

	//================ Internal Constants ========================================

	private static final Log LOG = LogFactory.getLog(SILService.class);

	//================ Implementation ========================================
	
	@SuppressWarnings("rawtypes")
	public ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException {
		// The descriptor accepts every value unchanged. The file and user are checked only when
		// run calls validate.
		ObjectDescriptor od = new ObjectDescriptor() {
			public Map validateProperties( Map values ) {
				return values; 
			}

			public String getDescription( Map properties, Map propertyValues ) {  
				return "This service will run the specified SIL program.";
			}
		};
		
		Map<String, ObjectConfigurationProperty> configProperties = new HashMap<String, ObjectConfigurationProperty>();
       configProperties.put(PROP_FILE,   new SILServiceConfigurationProperty(PROP_FILE,
               "file to run",
               "",
               0));

       configProperties.put(PROP_USER,   new SILServiceConfigurationProperty(PROP_USER,
               "Run as this user",
               "",
               5));
       return new ObjectConfigurationImpl(configProperties, od);
	}

	@Override
	public void init(PropertySet props) throws ObjectConfigurationException {
		super.init(props);
	}

	public void run() {
		String filePath;
		String username;
		
		try {
			// A failure to read the properties is only logged, and this run is skipped without an
			// exception.
			filePath = getProperty(PROP_FILE);
			username = getProperty(PROP_USER);
		}
		catch(ObjectConfigurationException e) {
			LOG.error(String.format("Could not get property. Reason is: %s", e.getMessage()));
			return;
		}
		
		// A missing path or user stops the run with SILException before the user context is
		// touched.
		if (StringUtils.trim(filePath) == null) {
			String msg = "File path cannot be null.";
			LOG.error(msg);
			throw new SILException(msg);
		}

		if (StringUtils.trim(username) == null) {
			String msg = "Username cannot be null.";
			LOG.error(msg);
			throw new SILException(msg);
		}

		// This will throw an SILException with information on what's wrong.
		validate();
		
		// Here we know input parameters have been verified successfully.
		// So we are now safe to modify context data.
		ApplicationUser user = UserHelper.toUserObject(username);
		JiraAuthenticationContext jac = JiraManagers.getJiraAuthenticationContext();
		// The current user is saved so the finally block can put it back. Otherwise the run-as
		// user would stay set after the service ends.
		ApplicationUser before = jac.getUser();
		// The script runs as the configured user.
		jac.setLoggedInUser(user);

		try {
			UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), false);
			// The "Srv:" prefix names the source of the run. The run-as user name is the script's
			// single argument.
			runner.interpret(null, String.format("Srv:%s", filePath), new File(filePath), new String[] { (username != null ? username : "") });
		}
		catch(Throwable t) {
			LOG.error(String.format("Problem executing SIL program: %s", filePath), t);
		}
		finally {
			// We must ALWAYS restore the user context!!!
			jac.setLoggedInUser(before);
		}
	}
	
	/**
	 * Checks that the path points to an existing, readable file.
	 * @param filePath	the path of the script file.
	 * @return	the problem found, or <code>null</code> if the file is fine.
	 */
	private SILException checkFile(String filePath) {
		// First check that we have a path.
		if (filePath == null) {
			return new SILException("File path cannot be null.");
		}
		
		File f = new File(filePath);
		// The path must exist and must be a plain file; a directory is rejected.
		if (!f.exists() || !f.isFile()) {
			return new SILException(String.format("Specified path >>%s<< is not a file or file does not exist.", filePath));
		}
		
		if (!f.canRead()) {
			return new SILException(String.format("File >>%s<< cannot be read.", filePath));
		}

		// Everything is fine...
		return null;
	}
	
	/**
	 * Verifies the SIL code in the given file.
	 * @param filePath	the path of the script file.
	 * @return	the problem found, or <code>null</code> if the code is fine.
	 */
	private SILException checkCode(String filePath) {
		// This runner gets true where run passes false, and it is only used to verify, never to
		// interpret.
		UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), true);
		try {
			runner.verify(String.format("Srv:%s", filePath), new File(filePath));
		}
		catch(SILException e) {
			// The problem is returned rather than thrown, so validate logs every failure the same
			// way.
			return e;
		}
		catch(ParseException e) {
			// Parse errors are wrapped so that validate handles a single exception type.
			return new SILException(e.getMessage(), e);
		}
		
		// Everything is fine...
		return null;
	}
	
	/**
	 * Performs some checks on the properties set for the SIL script service.
	 */
	private void validate() {
		try {
			String filePath = getProperty(PROP_FILE);
			String username = getProperty(PROP_USER);
			
			// Blank values return without checks, because run has already rejected them before
			// calling validate.
			if (StringUtils.trim(filePath) == null || StringUtils.trim(username) == null) {
				return;
			}
			LOG.debug("Verifying input properties.");
			// File checks come first, since verifying the code needs an existing, readable file.
			SILException e = checkFile(filePath);
			if (e != null) {
				LOG.error(String.format("Verification FAILED! Reason is: %s", e.getMessage()));
				throw e;
			}
			
			e = checkCode(filePath);
			if (e != null) {
				LOG.error(String.format("Verification FAILED! Reason is: %s", e.getMessage()));
				throw e;
			}
			LOG.debug("Verification OK.");			
		}
		catch(ObjectConfigurationException e) {
			LOG.error(String.format("Could not get property. Reason is: %s", e.getMessage()));
		}
	}
}
