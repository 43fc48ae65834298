/*
 * Makes sure the Plugin License Storage plugin, at version 2.3 or later, is installed and enabled
 * when this Spring bean finishes initialising. afterPropertiesSet does nothing when
 * VersionChecker.isUpm201OrLaterInstalled is true. Otherwise it asks VersionChecker for the
 * storage plugin's state and installs the jar from the classpath through installStoragePlugin when
 * the version is too low. It then enables the plugin by key if it was disabled. Failures are
 * logged rather than thrown.
 */
package com.atlassian.upm.license.storage.lib;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginController;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class PluginLicenseStoragePluginInstaller implements InitializingBean
{
    static final String UPM_PLUGIN_KEY = "com.atlassian.upm.atlassian-universal-plugin-manager-plugin";
    static final String PLUGIN_LICENSE_STORAGE_PLUGIN_KEY = "com.atlassian.upm.plugin-license-storage-plugin";

    private static final Logger log = LoggerFactory.getLogger(PluginLicenseStoragePluginInstaller.class);

    private final PluginAccessor pluginAccessor;
    private final PluginController pluginController;
    private final TransactionTemplate txTemplate;

    public PluginLicenseStoragePluginInstaller(final PluginAccessor pluginAccessor, final PluginController pluginController,
                                               final TransactionTemplate txTemplate)
    {
        this.pluginAccessor = Preconditions.checkNotNull(pluginAccessor, "pluginAccessor");
        this.pluginController = Preconditions.checkNotNull(pluginController, "pluginController");
        this.txTemplate = Preconditions.checkNotNull(txTemplate, "txTemplate");
    }

    /**
     * Returns false when the artifact is null or the controller returns no plugin key, and true
     * otherwise; the install runs inside a transaction from the template.
     */
    private boolean installStoragePlugin(final PluginArtifact pluginArtifact)
    {
        if (pluginArtifact == null)
        {
            log.error("Could not find the artifact needed to install the Plugin License Storage plugin. Did you use maven-dependency-plugin to include it within your plugin?");
            return false;
        }
        return txTemplate.execute(new TransactionCallback<Boolean>()
        {
            @Override
            public Boolean doInTransaction()
            {
                final String pluginKey = pluginController.installPlugin(pluginArtifact);
                if (pluginKey == null)
                {
                    log.error("Plugin failed to install: " + pluginArtifact.getName());
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Throwable is caught around the whole sequence, so a failed install or enable never stops
     * this bean from being created.
     */
    public void afterPropertiesSet()
            throws Exception
    {
        try
        {
            if (!VersionChecker.isUpm201OrLaterInstalled(pluginAccessor))
            {
                // The state is read once, before any install, so the enable check below uses what
                // was present before installing.
                final VersionChecker.PluginState pluginState = VersionChecker.getPluginLicenseStoragePluginState(pluginAccessor, "2.3");
                if (!pluginState.isSufficientVersionInstalled())
                {
                    // A failed install is only logged; the enable step below still runs.
                    if (!installStoragePlugin(PluginArtifactFactory.fromFile("plugin-license-storage-plugin.jar")))
                    {
                        log.error("Error while installing the Plugin License Storage plugin. Is the artifact on your plugin's classpath?");
                    }
                }
                if(!pluginState.isEnabled())
                {
                    try
                    {
                        // Enable errors are logged as a warning and swallowed here, inside the
                        // outer catch.
                        pluginController.enablePlugin(PLUGIN_LICENSE_STORAGE_PLUGIN_KEY);
                    }
                    catch (Exception e)
                    {
                        log.warn("Failed to enabled license storage plugin", e);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            log.error("Failed to install or enable the Plugin License Storage plugin version 2.3", e);
        }
    }
}
