// Stand-in for the host's com.atlassian.plugin.Plugin (Jira and its libraries are not rebuilt).
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
