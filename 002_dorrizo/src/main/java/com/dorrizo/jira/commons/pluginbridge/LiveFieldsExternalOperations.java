/*
 * Reaches into the separately loaded jjupin plugin by reflection to switch off flushing in its
 * LocalReturnStore. When that plugin's class loader is missing, it only logs at debug level and
 * returns.
 */
package com.dorrizo.jira.commons.pluginbridge;

import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldsExternalOperations {

    private static final Log LOG = LogFactory.getLog(LiveFieldsExternalOperations.class);

    public static void prohibitFlushing() {
        ClassLoader cl = PluginConfiguration.getClassLoader("jjupin");
        if (cl == null) {
            LOG.debug("JJupin not installed. Cannot set prohibit flushing for LF.");
            return;
        }
        try {
            Class<?> lrsClz = cl.loadClass("com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore");
            // Method.invoke ignores the target argument for a static method; every Throwable from
            // loading, lookup or the call is caught and logged, so callers never see an error.
            lrsClz.getMethod("prohibitFlushing").invoke(lrsClz);
        } catch (Throwable t) {
            LOG.error("Cannot set prohibit flushing for LF although JJupin is installed (or is it?).", t);
        }
    }
}
