// Stand-in for the host's com.atlassian.upm.api.license.event.PluginLicenseExpiredEvent (Jira and its libraries are not rebuilt).
package com.atlassian.upm.api.license.event;

import com.atlassian.upm.api.license.entity.PluginLicense;
import org.joda.time.DateTime;

public class PluginLicenseExpiredEvent {
    public PluginLicenseExpiredEvent(PluginLicense license, DateTime expiryDate) {
    }
}
