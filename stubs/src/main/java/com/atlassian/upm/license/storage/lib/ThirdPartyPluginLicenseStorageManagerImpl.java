// Stand-in for the host's com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManagerImpl (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The plugin's licence as the host's licence storage holds it. The stand-in's storage holds no licence,
 * so the answer is always none.
 */
public class ThirdPartyPluginLicenseStorageManagerImpl implements ThirdPartyPluginLicenseStorageManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
