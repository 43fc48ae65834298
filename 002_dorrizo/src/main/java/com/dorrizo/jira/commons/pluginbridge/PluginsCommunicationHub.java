/*
 * Reports a plugin as installed exactly when PluginConfiguration returns a non-null class loader
 * for its name.
 */
package com.dorrizo.jira.commons.pluginbridge;

import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;

public class PluginsCommunicationHub {

    public static boolean isPluginInstalled(String pluginName) {
        return PluginConfiguration.getClassLoader(pluginName) != null;
    }

}
