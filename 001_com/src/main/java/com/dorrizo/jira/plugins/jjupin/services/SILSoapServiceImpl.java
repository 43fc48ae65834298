package com.dorrizo.jira.plugins.jjupin.services;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.rpc.auth.TokenManager;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemotePermissionException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of SOAP web service functions.
 */
public class SILSoapServiceImpl implements SILSoapService {
	//================ Module Interface ========================================
	
	/* JIRA Token Manager, used to check security tokens. */
	private TokenManager tokenManager;
	
	//================ Module Constants ========================================

	private static final Log LOG = LogFactory.getLog(SILSoapServiceImpl.class);

	//================ Implementation ========================================

	public SILSoapServiceImpl(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}
	
	@Override
	public String[] execute(String secToken, String programPath, String[] parameters) {
		// The user to restore when we're done.
		JiraAuthenticationContext jac = JiraManagers.getJiraAuthenticationContext();
		// Saved before any other step so the finally block can restore it on every path, including
		// early returns.
		ApplicationUser before = jac.getUser();
		
		try {
			// Off by default: a missing WSEnabled value counts as false, and the call returns
			// null.
			boolean enabled = StringUtils.boolValue(PluginConfiguration.getConfigValue(getClass(), "WSEnabled"), false);
			if (!enabled) {
				LOG.warn("SIL Web service is not enabled, but was called");
				return null;
			}
			
			String runAsName = StringUtils.trim(PluginConfiguration.getConfigValue(getClass(), "WSRunAs"));
			// The token is checked even when a run-as user is configured, so every call needs a
			// valid token.
			String userName = checkSecurityToken(secToken);
			if (userName == null) {
				String msg = "WS SIL: Invalid security token";
				LOG.error(msg);
				throw new RemoteAuthenticationException(msg);
			}
			ApplicationUser callUser = UserHelper.toUserObject(userName);
			
			// If we have a user specified, this is the "virtual" user we want to use
			// to execute our program, otherwhise, we revert to the user that called this service.
			ApplicationUser user = (runAsName != null) ? UserHelper.toUserObject(runAsName) : callUser;
			// If the user cannot be resolved, the context stays unchanged and the program runs as
			// the current user.
			if (user != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Executing SIL Web Service as %s", user.getName()));
				}
				jac.setLoggedInUser(user);
			}
			
			return executeProgram(programPath, parameters);
		}
		catch(Throwable t) {
			LOG.error(String.format("Problem executing SIL program: %s", programPath), t);
			return null;
		}
		finally {
			// We must ALWAYS restore the user context!!!
			jac.setLoggedInUser(before);
		}
	}
	
	/**
	 * Resolves the name of the user associated with the security token.
	 * If no token is given, raises a <code>RemoteAuthenticationException</code>.
	 * @param secToken	the security token to check.
	 * @return	the user name for the token, or <code>null</code> if none was found.
	 */
	private String checkSecurityToken(String secToken) throws RemotePermissionException, RemoteAuthenticationException {
    	if (secToken == null) {
    		String msg = "WS SIL: No security token provided";
    		LOG.error(msg);
    		throw new RemoteAuthenticationException(msg);
    	}
    	// Without a token manager no token resolves to a user, so the call fails as
    	// unauthenticated.
    	if (tokenManager != null) {
    		// We return the user associated with this WS call.
    		User u = tokenManager.retrieveUserNoPermissionCheck(secToken);
    		if (u != null) {
    			return u.getName();
    		}
    	}
    	else {
    		LOG.warn("Token manager not injected...");
    	}
		return null;
	}
	
	/**
	 * Executes the specified SIL program.
	 * @param program	the SIL program to execute.
	 * @param prms		the parameters for that program.
	 * @return the program results, as strings.
	 */
	private String[] executeProgram(String program, String[] prms) {
		File programFile = new File(program);
		// Only programs under the SIL home directory may run; any other path raises NOT_ALLOWED.
		if (!isInSilHome(programFile)) {
			throw new RunnableSilScriptException(RunnableSilScriptException.Motivation.NOT_ALLOWED,
					String.format("Program %s is not located in the SIL home directory", program));
		}
		UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), false);
		runner.interpret(null, String.format("WS:%s", program), programFile, prms);
		return runner.getResultsAsStrings();
	}

	/**
	 * Checks whether the given file lies inside the SIL home directory.
	 * @param file	the file to check.
	 * @return	<code>true</code> if the file is inside the SIL home directory.
	 */
	private boolean isInSilHome(File file) {
		try {
			File home = new File(String.valueOf(SilConfigurationProvider.getSilHomeDirectory())).getCanonicalFile();
			// Canonical paths resolve "..", links and relative parts before the comparison.
			// Example: /silhome/a/b.sil walks up to /silhome/a and then to /silhome, which
			// matches, whereas /silhome/../etc/x resolves to /etc/x and never reaches /silhome.
			for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile()) {
				if (f.equals(home)) {
					return true;
				}
			}
		}
		catch(IOException e) {
			LOG.error(String.format("Could not resolve path %s", file.getPath()), e);
		}
		return false;
	}
}
