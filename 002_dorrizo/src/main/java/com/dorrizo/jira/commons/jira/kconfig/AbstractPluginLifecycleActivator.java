/*
 * Adds plugin configuration setup to the basic activator's bundle start. start first runs the
 * parent's info logging and entity XML loading. It then registers the plugin in a
 * PluginConfigurationService, or reconciles its stored keys with the declared ones, and finally
 * initialises PluginConfiguration. Subclasses supply the plugin name and the declared key-value
 * map. The service is created lazily through an overridable factory method.
 */
package com.dorrizo.jira.commons.jira.kconfig;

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
import org.osgi.framework.BundleContext;

/**
 * AbstractPluginLifecycleActivator to activate an OSGI plugin, with access to entities (optionally) to other plugins too
 */
public abstract class AbstractPluginLifecycleActivator extends AbstractBasicPluginLifecycleActivator {

  private static final Log LOG = LogFactory.getLog(AbstractPluginLifecycleActivator.class);
  /**
   * Null until first requested; getPluginConfigurationService fills it once and reuses it.
   */
  private PluginConfigurationService pcService;

  @Override
  public void start(BundleContext bundleContext) {
    // The parent start runs first, so the default entity model files are loaded before the
    // configuration service is used.
    super.start(bundleContext);
    registerIfNotYet();
    PluginConfiguration.init(getPluginConfigurationService(), getPluginName(), getClass().getClassLoader());
  }

  /**
   * Gets the version release date
   * 
   * @param caller
   * @return the date or null if it could not be found
   */
  public static Date getReleaseDate(Class<?> caller) {
    // Stays null if no line starts with RELEASED: or the file cannot be read. Lines are
    // uppercased, so the prefix matches in any case, and the last matching line wins.
    Date releaseDate = null;
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(ResourceUtils.getAsInputStream("/META-INF/KVERSION", caller)))) {
      String line;
      while ((line = reader.readLine()) != null) {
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
   * @return the short name for this plugin, no spaces.
   */
  protected abstract String getPluginName();

  /**
   * @return a map with all the key-value pairs that configure this plugin.
   */
  protected abstract Map<String, String> getConfigurationValues();
  
  /**
   * @return the pcService
   */
  protected PluginConfigurationService getPluginConfigurationService() {
    // A subclass can override createPluginConfigurationService to supply a different service;
    // later calls return the same instance.
    if (pcService == null) {
      pcService = createPluginConfigurationService();
    }
    return pcService;
  }

  /**
   * @return - the plugin configuration service
   */
  protected PluginConfigurationService createPluginConfigurationService() {
    return new DefaultPluginConfigurationService();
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
      // Every declared pair is stored under the returned id; a null map registers the plugin with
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
    // The service is written only when at least one key was added or removed.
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
