// Stand-in for the host's com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.storage.lib;

public class PluginLicenseStoragePluginUnresolvedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
