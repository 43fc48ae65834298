/*
 * Static accessors over the plugin's stored SIL settings, turning the stored strings into typed
 * values with fallbacks. Duration getters multiply the stored count by HOUR or MINUTE to get
 * milliseconds. The deprecated getters delegate to SilConfigurationProvider or
 * SILGeneralConfiguration. getSilHome resolves the configured root directory against a prefix or
 * JIRA home and creates it when it is missing.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;
import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * jjupin configuration settings holder.
 * 
 * Default directory: root directory where SIL scripts are stored; it may start
 * with jira.home or catalina.home, be absolute, or be relative to the JIRA
 * home directory.
 * 
 * TTL is given in hours, CkptInterval in minutes.
 * 
 */
public class SilConfiguration {

    private static final Log LOG = LogFactory.getLog(SilConfiguration.class);

    /**
     * Enable/disable logging of warnings.
     */
    public static final String SIL_WARNINGS_PRM = "SIL.Warnings";
    /**
     * These key strings are the same as the keys of the defaults built in
     * JJupinLauncher.getConfigurationValues.
     */
    public static final String SIL_CACHING_PRM = "SIL.Caching";
    public static final String SIL_CACHE_SIZE_PRM = "SIL.cache.size";
    /**
     * Number of minutes after which Async runner checkpoints current run state.
     */
    public static final String ASYNC_CKPT_INTERVAL = "CkptInterval";
    /**
     * Thread pool size used by the asynchronous sil runner.
     */
    public static final String ASYNC_THREAD_POOL_SIZE = "Async Thread Pool";
    /**
     * Time-To-Live of asynchronous runs, in hours.
     */
    public static final String ASYNC_RUNNER_TTL_PRM = "TTL";
    public static final String STARTUP_SCRIPT = "Startup Script";
    
    /**
     * In milliseconds: HOUR is 3,600,000 and MINUTE is 60,000.
     */
    public static final long HOUR = TimeUnit.HOURS.toMillis(1);
    public static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    /**
     * Private, so the class is used only through its static methods.
     */
    private SilConfiguration() {
        super();
    }

    public static String getDefaultName() {
        // Every lookup uses SilConfiguration.class as owner and adds no fallback, so the value is
        // whatever PluginConfiguration returns.
        return PluginConfiguration.getConfigValue(SilConfiguration.class, "Default Program Name");
    }

    public static String getDefaultComments() {
        return PluginConfiguration.getConfigValue(SilConfiguration.class, "Default comment");
    }

    public static String getDefaultFileName() {
        return PluginConfiguration.getConfigValue(SilConfiguration.class, "Default filename");
    }

    public static String getDefaultDirectory() {
        return PluginConfiguration.getConfigValue(SilConfiguration.class, "Default directory");
    }

    /**
     * @deprecated use SilConfigurationProvider.getCharset() instead
     */
    @Deprecated
    public static Charset getCharset() {
        return SilConfigurationProvider.getCharset();
    }

    public static long getTimeToLive() {
        final String s = PluginConfiguration.getConfigValue(SilConfiguration.class, ASYNC_RUNNER_TTL_PRM);
        // Passes 1 as the default to StringUtils.longValue. For example, a TTL of "2" gives 2 ×
        // 3,600,000 = 7,200,000 ms.
        return StringUtils.longValue(s, 1) * HOUR;
    }

    public static int getRunThreads() {
        final String s = PluginConfiguration.getConfigValue(SilConfiguration.class, ASYNC_THREAD_POOL_SIZE);
        // Passes 3 as the default pool size, the same as the launcher's default.
        return StringUtils.intValue(s, 3);
    }

    public static long getCheckpointInterval() {
        final String s = PluginConfiguration.getConfigValue(SilConfiguration.class, ASYNC_CKPT_INTERVAL);
        // Passes 5 as the default. For example, "5" gives 5 × 60,000 = 300,000 ms.
        return StringUtils.longValue(s, 5) * MINUTE;
    }

    public static String getStartupScript() {
        final String s = PluginConfiguration.getConfigValue(SilConfiguration.class, STARTUP_SCRIPT);
        // Trimmed here, and runStartupScript trims the result again before its null check.
        return StringUtils.trim(s);
    }

    /**
     * 
     * @deprecated use com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration instead
     */
    @Deprecated
    public static boolean warningsEnabed() {
        return SILGeneralConfiguration.warningsEnabled();
    }

    /**
     * 
     * @deprecated use com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration instead
     */
    @Deprecated
    public static boolean cachingEnabed() {
        return SILGeneralConfiguration.cachingEnabled();
    }

    /**
     * 
     * @deprecated use com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration instead
     */
    @Deprecated
    public static int getSilCacheSize() {
        return SILGeneralConfiguration.getSilCacheSize();
    }

    public static File getSilHome() {
        String defaultDir = getDefaultDirectory();
        // Example: "jira.home/silprograms" with JIRA home /var/jira gives "/silprograms" after
        // removing the token, then "/var/jira/silprograms". No separator is added, so the
        // configured value carries its own separator after the prefix.
        if (defaultDir.startsWith("jira.home")) {
            final File baseDir = JiraEnvUtils.getJiraHomeDirectory();
            defaultDir = defaultDir.replaceAll("jira.home", "");
            defaultDir = baseDir.getAbsolutePath() + defaultDir;
        } else if (defaultDir.startsWith("catalina.home")) {
            final File baseDir = JiraEnvUtils.getCatalinaHomeDirectory();
            // A catalina.home prefix needs a Catalina home directory. When JiraEnvUtils returns
            // null, this logs and throws SILException.
            if (baseDir == null) {
                String msg = "SIL: Not in a catalina context, but you are using "
                        + "catalina.home as root directory";
                LOG.error(msg);
                throw new SILException(msg);
            }
            defaultDir = defaultDir.replaceAll("catalina.home", "");
            defaultDir = baseDir.getAbsolutePath() + defaultDir;
        } else {
            // A relative value such as the default "silprograms" is placed under JIRA home with a
            // separator, for example "/var/jira/silprograms". An absolute value is used unchanged.
            final File f = new File(defaultDir);
            if (!f.isAbsolute()) {
                final File baseDir = JiraEnvUtils.getJiraHomeDirectory();
                defaultDir = baseDir.getAbsolutePath() + File.separator
                        + defaultDir;
            }
        }

        final File baseSILDir = new File(defaultDir);
        // exists() is also true for a regular file, so such a path is returned without any
        // directory being created.
        if (!baseSILDir.exists()) {
            // mkdirs also creates any missing parent directories. Failure is logged and thrown as
            // SILException, so callers never get a directory that doesn't exist.
            boolean bSuccess = baseSILDir.mkdirs();
            if (!bSuccess) {
                final String msg = String.format("Cannot create directory %s",
                        defaultDir);
                LOG.error(msg);
                throw new SILException(msg);
            }
        }
        return baseSILDir;
    }
}
