// The host's HTTP Basic sign-in and per-request context (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs the request's user in from its Basic credentials against the host's users (a wrong password is
 * refused with 401, no credentials means anonymous), and gives the request the context Jira gives it: its
 * request id, the webwork action context and the signed-in user, all cleared afterwards.
 */
public class SignInFilter implements Filter {

	private static final ThreadLocal<String> USER = new ThreadLocal<String>();
	private static final AtomicLong REQUEST_IDS = new AtomicLong();
	/** Jersey warns of every form whose parameters were read before it (below): kept out of the host's log. */
	private static final Logger FORM_WARNINGS = Logger.getLogger("com.sun.jersey.spi.container.servlet.WebComponent");

	static {
		FORM_WARNINGS.setLevel(Level.SEVERE);
	}

	private final InMemoryJira jira;

	public SignInFilter(InMemoryJira jira) {
		this.jira = jira;
	}

	/** The name of the user signed in on this request's thread, or null. */
	public static String currentUser() {
		return USER.get();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String user = null;
		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			if (credentials.length < 2 || !jira.authenticate(credentials[0], credentials[1])) {
				unauthorized(response);
				return;
			}
			user = credentials[0];
		}
		// Jira's sign-in filter reads the request's parameters before any plugin: a posted form's fields
		// stay the servlet request's parameters, and Jersey then takes its form parameters from them
		request.getParameterMap();
		request.setAttribute("jira.request.id", Long.toString(REQUEST_IDS.incrementAndGet()));
		USER.set(user);
		jira.enterRequest(user, request, response);
		try {
			chain.doFilter(request, response);
		} finally {
			jira.leaveRequest();
			USER.remove();
		}
	}

	/** Refuses the request with 401 and Basic sign-in's challenge. */
	static void unauthorized(HttpServletResponse response) throws IOException {
		response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void destroy() {
	}
}
