/*
 * Sets up a plugin's stored configuration when the launcher starts. doAtLaunch checks whether the
 * plugin is registered in the PluginConfigurationService. If not, it registers the plugin with its
 * declared key-value pairs; otherwise it reconciles the stored keys with the declared ones. It
 * then initialises PluginConfiguration with the same service, plugin name and class loader.
 * getReleaseDate reads a date from the KVERSION resource.
 */
package com.dorrizo.jira.commons.jira.kconfig;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AbstractPluginLauncher
 */
public abstract class AbstractPluginLauncher extends LifecycleAwareLauncher {

  private static final Log LOG = LogFactory.getLog(AbstractPluginLauncher.class);
 
  PluginConfigurationService pluginConfigurationService;

  /**
   * Default constructor
   * 
   * @param eventPublisher
   * @param pluginConfigurationService
   */
  public AbstractPluginLauncher(EventPublisher eventPublisher, PluginConfigurationService pluginConfigurationService) {
    super(eventPublisher);
    this.pluginConfigurationService = pluginConfigurationService;
  }

  @Override
  public void doAtLaunch() {
    registerIfNotYet();
    // Runs after registerIfNotYet, so the plugin and its keys are in the service before
    // PluginConfiguration is initialised.
    PluginConfiguration.init(getPluginConfigurationService(), getPluginName(), getClass().getClassLoader());
  }

  @Override
  public void doAtStop() {
  }

  /**
   * @return - the release date, if any
   * @param caller
   */
  @Override
  public Date getReleaseDate(Class<?> caller) {
    // Stays null if no line starts with RELEASED: or the file cannot be read; the IOException is
    // only logged at debug level.
    Date releaseDate = null;
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(ResourceUtils.getAsInputStream("/META-INF/KVERSION", caller)))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Uppercasing makes the prefix match in any case, so "Released:" also matches. When
        // several lines match, the last one wins.
        String upper = line.toUpperCase();
        if (upper.startsWith("RELEASED:")) {
          releaseDate = DateUtils.parseDate(upper.substring("RELEASED:".length()), "yyyy-MM-dd");
        }
      }
    } catch (IOException ex) {
      LOG.debug("Could not read KVERSION file.");
    }
    return releaseDate;
  }

  /**
   * @return the pluginConfigurationService
   */
  public PluginConfigurationService getPluginConfigurationService() {
    return pluginConfigurationService;
  }

  @Override
  @EventListener
  public void onPluginEnabled(PluginEnabledEvent event) {
    super.onPluginEnabled(event);
  }

  /**
   * registerIfNotYet
   */
  private void registerIfNotYet() {
    if (getPluginConfigurationService().isPluginRegistered(getPluginName())) {
      LOG.info(String.format("Booting registered Acme plugins >>%s<<", getPluginName()));
      checkCurrentConfiguration();
    }
    else {
      LOG.info(String.format("Registering Acme plugins >>%s<<", getPluginName()));
      // The id returned here keys every stored pair; a null declared map registers the plugin with
      // no configuration.
      long pid = getPluginConfigurationService().registerPlugin(getPluginName());
      Map<String, String> vals = getConfigurationValues();
      if (vals != null) {
        for (Map.Entry<String, String> entry : vals.entrySet()) {
          getPluginConfigurationService().registerConfiguration(pid, entry.getKey(), entry.getValue());
        }
      }
      LOG.info(String.format("Registration succesful for Acme plugins named >>%s<<", getPluginName()));
    }
  }

  /**
   * checkCurrentConfiguration
   */
  private void checkCurrentConfiguration() {
    // Only key sets are compared, and a key on both sides keeps its stored value. Example: stored
    // {a, b} and declared {b, c} unregisters a, registers c with its declared value and leaves b
    // as stored.
    long id = getPluginConfigurationService().getPluginId(getPluginName());
    Map<String, String> currentConfig = getPluginConfigurationService().getConfigurationValues(id);
    Map<String, String> ourConfig = getConfigurationValues();
    // A null declared map skips the check and keeps all stored keys; a null stored map counts as
    // empty, so every declared key is added.
    if (ourConfig == null) {
      LOG.debug("Plugin requested not to check the values.");
      return;
    }
    if (currentConfig == null) {
      currentConfig = new HashMap<>();
    }
    Set<String> addedKeys = new HashSet<>();
    Set<String> removedKeys = new HashSet<>();
    for (String key : ourConfig.keySet()) {
      if (!currentConfig.containsKey(key)) {
        addedKeys.add(key);
      }
    }
    for (String key : currentConfig.keySet()) {
      if (!ourConfig.containsKey(key)) {
        removedKeys.add(key);
      }
    }
    if (removedKeys.size() > 0 || addedKeys.size() > 0) {
      LOG.info(String.format("Updating configuration for plugins >>%s<<.", getPluginName()));
      for (String key : removedKeys) {
        getPluginConfigurationService().unregisterConfiguration(id, key);
      }
      for (String key : addedKeys) {
        getPluginConfigurationService().registerConfiguration(id, key, ourConfig.get(key));
      }
    }
  }
}
