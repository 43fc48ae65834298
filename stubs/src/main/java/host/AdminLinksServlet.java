// The host's administration page listing the plugins' admin links (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Jira's administration page, kept to its menu: each &lt;web-section&gt; of the plugins in the add-ons
 * menu (location admin_plugins_menu) and its &lt;web-item&gt; links, those whose &lt;condition&gt;s all pass
 * for the signed-in user.
 */
public class AdminLinksServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final String PATH = "/secure/admin/AdminSummary.jspa";
	private static final String LOCATION = "admin_plugins_menu";

	private final List<HostPlugin> plugins;

	public AdminLinksServlet(List<HostPlugin> plugins) {
		this.plugins = plugins;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (SignInFilter.currentUser() == null) {
			SignInFilter.unauthorized(response);
			return;
		}
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Administration</title></head><body><h1>Administration</h1>");
		// Sections and items come out in plugin and descriptor order; Jira sorts them by their
		// weight attribute.
		for (HostPlugin plugin : plugins) {
			for (Element section : plugin.getDescriptor().getModules("web-section")) {
				if (!LOCATION.equals(section.getAttribute("location")) || !passes(plugin, section, user)) {
					continue;
				}
				out.println("<h2>" + label(section) + "</h2><ul>");
				String id = LOCATION + "/" + section.getAttribute("key");
				for (HostPlugin p : plugins) {
					for (Element item : p.getDescriptor().getModules("web-item")) {
						if (id.equals(item.getAttribute("section")) && passes(p, item, user)) {
							String link = PluginDescriptor.texts(item, "link").get(0);
							out.println("<li><a href=\"" + StringEscapeUtils.escapeHtml(request.getContextPath() + link) + "\">" + label(item) + "</a></li>");
						}
					}
				}
				out.println("</ul>");
			}
		}
		out.println("</body></html>");
	}

	private static boolean passes(HostPlugin plugin, Element module, ApplicationUser user) throws IOException {
		// Only direct condition children are checked, with no params passed and the invert
		// attribute ignored; in Jira an inverted condition shows the module when the condition is
		// false.
		for (Element condition : PluginDescriptor.children(module, "condition")) {
			try {
				if (!((AbstractWebCondition) plugin.autowire(condition.getAttribute("class"))).shouldDisplay(user, new JiraHelper())) {
					return false;
				}
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
		return true;
	}

	/** The text of the module's label: its i18n key's, or its own. */
	private static String label(Element module) {
		Element label = PluginDescriptor.children(module, "label").get(0);
		String key = label.getAttribute("key");
		String text = key.isEmpty() ? label.getTextContent().trim() : ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(key);
		return StringEscapeUtils.escapeHtml(text);
	}
}
