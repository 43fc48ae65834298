// Stand-in for the host's com.atlassian.upm.license.storage.lib.PluginArtifactFactory (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.storage.lib;

import com.atlassian.plugin.PluginArtifact;

public final class PluginArtifactFactory {
    private PluginArtifactFactory() {
    }

    /**
     * The artifact of the named file on the calling plugin's class path, or null when there is none.
     */
    public static PluginArtifact fromFile(final String name) {
        if (Thread.currentThread().getContextClassLoader().getResource(name) == null) {
            return null;
        }
        return new PluginArtifact() {
            @Override
            public String getName() {
                return name;
            }
        };
    }
}
