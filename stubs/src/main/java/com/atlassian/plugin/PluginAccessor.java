// Stand-in for the host's com.atlassian.plugin.PluginAccessor (Jira and its libraries are not rebuilt).
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);
}
