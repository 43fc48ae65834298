package com.dorrizo.jira.commons.jira.kconfig;

/**
 * Thrown when the plugin configuration is asked for values it cannot give: not initialized yet,
 * or asked from a plugin that was destroyed.
 */
public class PluginConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PluginConfigurationException(String msg) {
        super(msg);
    }

}
