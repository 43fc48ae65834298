package com.dorrizo.jira.commons.redirect;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reads and writes the "kredi.redirect.script" property in the plugin configuration.
 */
public class KRediConfig {

    private static final Log LOG = LogFactory.getLog(KRediConfig.class);

    public static final String REDIRECT_SCRIPT_PRM = "kredi.redirect.script";

    private KRediConfig() {
        //Private constructor
    }

    /**
     * @return Returns the redirect script from the plugin configuration or an empty string if it is blank or missing
     */
    public static String getRedirectScript() {
        String script = PluginConfiguration.getConfigValue(KRediConfig.class, REDIRECT_SCRIPT_PRM);
        return StringUtils.trim(script) != null ? script : "";
    }

    /**
     * Sets the redirect script in the plugin configuration.
     *
     * @param script Script to persist.
     */
    public static void setRedirectScript(String script) {
        PluginConfiguration.setConfigValue(KRediConfig.class, REDIRECT_SCRIPT_PRM, script);
    }
}
