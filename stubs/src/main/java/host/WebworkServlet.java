// The host's webwork dispatcher for <webwork1> actions (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Serves /secure/[...&#47;]&lt;alias&gt;[!&lt;command&gt;].jspa: creates the action, sets the request's parameters
 * through its setters, runs execute() or do&lt;Command&gt;() and renders the view its result names with
 * Velocity, $action bound to the action, as webwork does. An action declared with any roles-required needs
 * a signed-in user (401), one declared roles-required="admin" a user who administers Jira (403); one declared
 * with none also serves a request without credentials, running as no user. A result whose view is Jira's
 * permission violation page gets the host's one (403).
 */
public class WebworkServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final String PERMISSION_VIOLATION = "/secure/views/permissionviolation.jsp";

	private final List<HostPlugin> plugins;

	public WebworkServlet(List<HostPlugin> plugins) {
		this.plugins = plugins;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		if (!path.endsWith(".jspa")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String alias = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
		String command = null;
		if (alias.indexOf('!') >= 0) {
			command = alias.substring(alias.indexOf('!') + 1);
			alias = alias.substring(0, alias.indexOf('!'));
		}
		for (HostPlugin plugin : plugins) {
			for (Element webwork : plugin.getDescriptor().getModules("webwork1")) {
				for (Element actions : PluginDescriptor.children(webwork, "actions")) {
					for (Element action : PluginDescriptor.children(actions, "action")) {
						if (alias.equals(action.getAttribute("alias"))) {
							if (SignInFilter.currentUser() == null && action.hasAttribute("roles-required")) {
								SignInFilter.unauthorized(response);
							} else if ("admin".equals(action.getAttribute("roles-required")) && !isAdmin()) {
								permissionViolation(response);
							} else {
								run(plugin, action, command, request, response);
							}
							return;
						}
					}
				}
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/** Whether the signed-in user has Jira's admin role: the administer or the system admin permission. */
	static boolean isAdmin() {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
		PermissionManager permissions = ComponentAccessor.getPermissionManager();
		return permissions.hasPermission(Permissions.ADMINISTER, user) || permissions.hasPermission(Permissions.SYSTEM_ADMIN, user);
	}

	static void permissionViolation(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write("<html><head><title>Permission violation</title></head><body>"
				+ "<h1>Permission violation</h1><p>You do not have the permission to see this page.</p></body></html>");
	}

	private void run(HostPlugin plugin, Element declaration, String command, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			Object action = plugin.autowire(declaration.getAttribute("name"));
			for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
				setParameter(action, p.getKey(), p.getValue());
			}
			String methodName = command == null ? "execute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
			String result = (String) action.getClass().getMethod(methodName).invoke(action);
			if (result == null || "none".equals(result) || response.isCommitted()) {
				return;
			}
			for (Element view : PluginDescriptor.children(declaration, "view")) {
				if (result.equals(view.getAttribute("name"))) {
					String template = view.getTextContent().trim();
					if (PERMISSION_VIOLATION.equals(template)) {
						permissionViolation(response);
						return;
					}
					Map<String, Object> context = new HashMap<String, Object>();
					context.put("action", action);
					context.put("req", request);
					context.put("textutils", new TextUtils());
					response.setContentType("text/html;charset=UTF-8");
					plugin.getRenderer().render(template, context, response.getWriter());
					return;
				}
			}
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result);
		} catch (InvocationTargetException e) {
			throw new IOException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	private static void setParameter(Object action, String name, String[] values) throws ReflectiveOperationException {
		if (name.isEmpty()) {
			return;
		}
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : action.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				Class<?> type = m.getParameterTypes()[0];
				m.invoke(action, type.isArray() ? ConvertUtils.convert(values, type) : ConvertUtils.convert(values[0], type));
				return;
			}
		}
	}

	/** $textutils of Jira's views. */
	public static final class TextUtils {
		public String htmlEncode(String text) {
			return text == null ? "" : StringEscapeUtils.escapeHtml(text);
		}
	}
}
