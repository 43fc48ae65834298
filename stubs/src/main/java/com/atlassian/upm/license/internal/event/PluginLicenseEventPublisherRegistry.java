// Stand-in for the host's com.atlassian.upm.license.internal.event.PluginLicenseEventPublisherRegistry (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.internal.event;

import com.atlassian.upm.license.internal.PluginLicenseEventPublisher;

public interface PluginLicenseEventPublisherRegistry {
    Iterable<PluginLicenseEventPublisher> getPublisher(String pluginKey);
}
