// Stand-in for the host's com.atlassian.upm.license.internal.PluginLicenseRepository (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.internal;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

public interface PluginLicenseRepository {
    Iterable<PluginLicense> getPluginLicenses(LicenseError error);
}
