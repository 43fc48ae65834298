// Stand-in for the host's com.atlassian.plugin.PluginInformation (Jira and its libraries are not rebuilt).
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
