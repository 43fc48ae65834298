// The host's SOAP sign-in tokens (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.rpc.auth.TokenManager;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The tokens of the users signed in over SOAP: login checks the user's password against the host's users and
 * gives a new random token, which names that user until logout.
 */
public class Tokens implements TokenManager {

	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();
	private final Users users;

	public Tokens(Users users) {
		this.users = users;
	}

	@Override
	public String login(String userName, String password) throws RemoteAuthenticationException {
		if (userName == null || password == null || !users.authenticate(userName, password)) {
			throw new RemoteAuthenticationException("Invalid username or password.");
		}
		String token = new BigInteger(50, random).toString(32);
		signedIn.put(token, userName);
		return token;
	}

	@Override
	public boolean logout(String token) {
		return token != null && signedIn.remove(token) != null;
	}

	@Override
	public User retrieveUserNoPermissionCheck(String token) throws RemoteAuthenticationException {
		String name = token == null ? null : signedIn.get(token);
		ApplicationUser user = name == null ? null : users.getUserByName(name);
		if (user == null) {
			throw new RemoteAuthenticationException("User not authenticated yet, or session timed out.");
		}
		return user.getDirectoryUser();
	}
}
