// Stand-in for the host's com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface ThirdPartyPluginLicenseStorageManager {
    Option<PluginLicense> getLicense();
}
