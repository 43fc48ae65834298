// The host's serving of the plugins' web-resource files (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Serves /download/resources/&lt;plugin key&gt;:&lt;web-resource key&gt;/&lt;name&gt;, the URLs that
 * WebResourceUrlProvider gives: the file of the web-resource's &lt;resource&gt; of that name, or of a resource
 * named as a folder ("name/") that the name lies in, from the plugin's class path. No sign-in is needed.
 */
public class WebResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final List<HostPlugin> plugins;

	public WebResourceServlet(List<HostPlugin> plugins) {
		this.plugins = plugins;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		int colon = path.indexOf(':');
		int slash = path.indexOf('/', colon + 1);
		URL file = colon < 0 || slash < 0 ? null : find(path.substring(0, colon), path.substring(colon + 1, slash), path.substring(slash + 1));
		if (file == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = getServletContext().getMimeType(path);
		response.setContentType(type != null ? type : "application/octet-stream");
		try (InputStream in = file.openStream(); OutputStream out = response.getOutputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
	}

	private URL find(String pluginKey, String moduleKey, String name) {
		for (HostPlugin plugin : plugins) {
			if (!plugin.getKey().equals(pluginKey)) {
				continue;
			}
			for (Element module : plugin.getDescriptor().getModules("web-resource")) {
				if (!moduleKey.equals(module.getAttribute("key"))) {
					continue;
				}
				for (Element resource : PluginDescriptor.children(module, "resource")) {
					String n = resource.getAttribute("name");
					String location = resource.getAttribute("location");
					if (n.equals(name)) {
						return plugin.getClassLoader().getResource(location);
					}
					if (n.endsWith("/") && name.startsWith(n) && !name.contains("..")) {
						return plugin.getClassLoader().getResource(location + name.substring(n.length()));
					}
				}
			}
		}
		return null;
	}
}
