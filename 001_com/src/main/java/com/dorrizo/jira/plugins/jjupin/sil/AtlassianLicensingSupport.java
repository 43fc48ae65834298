package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManagerImpl;
import com.dorrizo.jira.plugins.jjupin.utils.ApplicationContextProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a wrapper around Atlassian licensing components. It contains
 * and implements all the logic for getting the Atlassian licensing information.
 */
public class AtlassianLicensingSupport {

	private static final Log LOG = LogFactory.getLog(AtlassianLicensingSupport.class);

	private static final String PLUGIN_LICENSE_STORAGE_MANAGER_BEAN_NAME = "thirdPartyPluginLicenseStorageManager";

	private AtlassianLicensingSupport() {
		// static helpers only
	}

	/**
	 * If unable to get Storage Manager, it throws {@link RuntimeException} if
	 * the service was not initialized yet, therefore this method will not
	 * intentionally throw any {@link RuntimeException}, rather return
	 * {@code null}.
	 * 
	 * @return {@code PluginLicense} for this plugin or {@code null}.
	 */
	public static Option<PluginLicense> getLicense() {
		try {
			ThirdPartyPluginLicenseStorageManager licMgr = ApplicationContextProvider.getBean(
					PLUGIN_LICENSE_STORAGE_MANAGER_BEAN_NAME, ThirdPartyPluginLicenseStorageManagerImpl.class);
			if (licMgr == null) {
				LOG.error("Cannot find License Storage Manager for JJupin.");
				return null;
			}
			return licMgr.getLicense();
		} catch (PluginLicenseStoragePluginUnresolvedException e) {
			LOG.error("Cannot get Atlassian License for JJupin.", e);
		} catch (RuntimeException e) {
			LOG.error("Plugin was not yet initialized.", e);
		}
		return null;
	}

}
