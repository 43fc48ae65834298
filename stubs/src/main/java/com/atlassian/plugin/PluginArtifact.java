// Stand-in for the host's com.atlassian.plugin.PluginArtifact (Jira and its libraries are not rebuilt).
package com.atlassian.plugin;

public interface PluginArtifact {
    String getName();
}
