// Stand-in for the host's com.atlassian.upm.license.storage.lib.VersionChecker (Jira and its libraries are not rebuilt).
package com.atlassian.upm.license.storage.lib;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

/**
 * What the plugin accessor says about UPM and the licence storage plugin.
 */
public final class VersionChecker {
    /**
     * Answers from the plugin accessor alone. A plugin's version is compared part by part with the
     * dotted minimum, with missing or non-numeric parts counting as zero, so 2.0.1-SNAPSHOT meets
     * 2.0.1. A plugin that is not found never meets the minimum.
     */
    private static final String UPM_KEY = "com.atlassian.upm.atlassian-universal-plugin-manager-plugin";
    private static final String STORAGE_KEY = "com.atlassian.upm.plugin-license-storage-plugin";

    private VersionChecker() {
    }

    public static boolean isUpm201OrLaterInstalled(PluginAccessor pluginAccessor) {
        return atLeast(pluginAccessor.getPlugin(UPM_KEY), "2.0.1");
    }

    public static PluginState getPluginLicenseStoragePluginState(PluginAccessor pluginAccessor, String minimumVersion) {
        return new PluginState(atLeast(pluginAccessor.getPlugin(STORAGE_KEY), minimumVersion),
                pluginAccessor.isPluginEnabled(STORAGE_KEY));
    }

    private static boolean atLeast(Plugin plugin, String minimum) {
        if (plugin == null) {
            return false;
        }
        String[] have = plugin.getPluginInformation().getVersion().split("[.-]");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < need.length; i++) {
            int h = i < have.length && have[i].matches("\\d+") ? Integer.parseInt(have[i]) : 0;
            int n = Integer.parseInt(need[i]);
            if (h != n) {
                return h > n;
            }
        }
        return true;
    }

    public static final class PluginState {
        private final boolean sufficientVersionInstalled;
        private final boolean enabled;

        PluginState(boolean sufficientVersionInstalled, boolean enabled) {
            this.sufficientVersionInstalled = sufficientVersionInstalled;
            this.enabled = enabled;
        }

        public boolean isSufficientVersionInstalled() {
            return sufficientVersionInstalled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
