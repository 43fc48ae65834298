// Stand-in for the host's com.atlassian.upm.license.internal.PluginLicenseEventPublisher (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.internal;

public interface PluginLicenseEventPublisher {
    void publish(Object event);
}
