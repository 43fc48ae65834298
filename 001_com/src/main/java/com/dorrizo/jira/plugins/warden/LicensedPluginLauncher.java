package com.dorrizo.jira.plugins.warden;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.dorrizo.jira.commons.jira.kconfig.AbstractPluginLauncher;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A launcher for a licensed plugin: its launch registers the plugin's configuration, then goes on
 * only with a valid licence. Without one it logs where the licence is entered and stops the launch,
 * so the subclass's own launch steps do not run.
 */
public abstract class LicensedPluginLauncher extends AbstractPluginLauncher {

	private static final Log LOG = LogFactory.getLog(LicensedPluginLauncher.class);

	public LicensedPluginLauncher(EventPublisher eventPublisher, PluginConfigurationService pluginConfigurationService) {
		super(eventPublisher, pluginConfigurationService);
	}

	/**
	 * @return the plugin's licence as the licence storage holds it, or null when it cannot be read
	 */
	protected abstract Option<PluginLicense> getAtlassianLicense();

	/**
	 * @return the path, under Jira's base URL, of the page where the licence is entered
	 */
	protected abstract String getLicensePagePath();

	@Override
	public void doAtLaunch() {
		super.doAtLaunch();
		Option<PluginLicense> license = getAtlassianLicense();
		if (license == null || !license.isDefined() || !license.get().isValid()) {
			String msg = String.format("[%s] has no valid licence and is not launched. Enter the licence at %s",
					getPluginName(), getLicensePagePath());
			LOG.error(msg);
			throw new IllegalStateException(msg);
		}
	}
}
