// Stand-in for the host's com.atlassian.plugin.PluginController (Jira and its libraries are not rebuilt).
package com.atlassian.plugin;

public interface PluginController {
    String installPlugin(PluginArtifact pluginArtifact);

    void enablePlugin(String key);
}
