// The host's plugin accessor and controller (part of the host stand-in: Jira is not rebuilt).
package host;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginController;

/**
 * Tells which plugins the host has loaded; the host loads its plugins from the class path at start, so
 * every loaded plugin is enabled and none can be installed later.
 */
public class HostPluginAccessor implements PluginAccessor, PluginController {

	private static final Log LOG = LogFactory.getLog(HostPluginAccessor.class);

	private final List<HostPlugin> plugins;

	HostPluginAccessor(List<HostPlugin> plugins) {
		this.plugins = plugins;
	}

	@Override
	public Plugin getPlugin(String key) {
		for (HostPlugin p : plugins) {
			if (p.getKey().equals(key)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public boolean isPluginEnabled(String key) {
		return getPlugin(key) != null;
	}

	@Override
	public String installPlugin(PluginArtifact pluginArtifact) {
		LOG.error("Cannot install " + pluginArtifact.getName() + ": the host loads its plugins from the class path at start");
		return null;
	}

	@Override
	public void enablePlugin(String key) {
		if (getPlugin(key) == null) {
			LOG.warn("Cannot enable plugin " + key + ": it is not installed");
		}
	}
}
