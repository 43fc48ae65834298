/*
 * Stores plugin definitions and their settings through OfBiz-backed DAOs and keeps an in-memory
 * cache for each plugin id. Reads try the cache, then the database, and cache what they load.
 * Every write except to config.last.updated itself also stamps that setting with the current
 * millisecond time. A watcher thread, started by afterPropertiesSet and stopped by destroy, reads
 * each tracked plugin's stamp from the database every five seconds. When a stamp is newer than the
 * last one seen, it resets that plugin's cache and publishes a PluginConfigurationUpdatedEvent, so
 * changes written to the database by any instance are noticed.
 */
package com.dorrizo.jira.commons.jira.kconfig.dc;

import com.atlassian.event.api.EventPublisher;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginConfValue;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginConfValueOfbizImpl;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginDefinition;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginDefinitionOfbizImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ClusterizablePluginConfigurationService implements PluginConfigurationService, InitializingBean, DisposableBean {

   private static final Log LOG = LogFactory.getLog(ClusterizablePluginConfigurationService.class); 

   
   /**
    * Values longer than this go to the long value or long default slot of a PluginConfValue;
    * shorter values go to the ordinary slots.
    */
   public static final int LONG_LIMIT_CONFIG_VALUE = 255;
   /**
    * Per-plugin setting holding the System.currentTimeMillis() value of its last change. The
    * watcher compares it against the last stamp it saw.
    */
   public static final String LAST_UPDATED_PRM = "config.last.updated";
   private static final long CONFIG_WATCHER_SLEEP_INTERVAL = 5000; // 5 seconds
   
   
   private PluginDefinitionOfbizImpl pluginDefinitionDao;
   private PluginConfValueOfbizImpl pluginConfValueDao;
   
   /**
    * Maps a plugin id to its settings cache and is filled lazily by getPluginCache. The watcher
    * thread resets entries while request threads read them.
    */
   Map<Long, PluginConfigCache> caches;
   
   EventPublisher eventPublisher;
   
   ConfigurationWatcherThread watcherThread;
   
   
   public ClusterizablePluginConfigurationService(EventPublisher eventPublisher) {
      this.eventPublisher = eventPublisher;
      
      this.pluginDefinitionDao = new PluginDefinitionOfbizImpl("default");
      this.pluginConfValueDao = new PluginConfValueOfbizImpl("default");
      this.caches = Collections.synchronizedMap(new HashMap<Long, PluginConfigCache>());
      
      // Created only after the DAOs are assigned, because its constructor calls getPlugins(),
      // which reads through pluginDefinitionDao.
      watcherThread = new ConfigurationWatcherThread();
      
      LOG.debug("Clusterizable configuration service initialized.");
   }
   
   @Override
   public Map<Long, String> getPlugins() {
      List<PluginDefinition> l = this.pluginDefinitionDao.getPluginDefinitions();
      Map<Long, String> ret = new HashMap<>();
      
      if (l != null) {
         for (PluginDefinition def : l) {
            ret.put(def.getId(), def.getPluginName());
         }
      }
      
      return ret;
   }

   @Override
   public boolean isPluginRegistered(String name) {
      return this.pluginDefinitionDao.getPluginDefinition(name) != null;
   }

   @Override
   public long getPluginId(String name) {
      PluginDefinition def = this.pluginDefinitionDao.getPluginDefinition(name);
      
      // -1 marks an unknown name.
      return def != null ? def.getId() : -1;
   }

   @Override
   public String getPluginName(long id) {
      PluginDefinition def = this.pluginDefinitionDao.getPluginDefinition(id);
      
      return def != null ? def.getPluginName() : null;
   }

   @Override
   public long registerPlugin(String name) {
      // The definition is passed with id 0, and the id of the returned definition is what is used.
      // A successfully added plugin is also tracked by the watcher from the current time.
      PluginDefinition def = this.pluginDefinitionDao.addPluginDefinition(new PluginDefinition(0, name));
      
      if (def != null) {
         watcherThread.addPlugin(def.getId());
      }
      
      return def != null ? def.getId() : -1;
   }

   @Override
   public void registerConfiguration(long id, String configName, String defaultValue) {
      PluginConfValue config;
      
      // Registration stores the value only as a default. A short value goes in the default slot
      // and one over 255 characters in the long default slot; the value slots stay empty.
      if (!valueIsLong(defaultValue)) {
         config = new PluginConfValue(id, configName, "", defaultValue, "", "");
      }
      else {
         config = new PluginConfValue(id, configName, "", "", "", defaultValue);
      }
      
      this.pluginConfValueDao.insertConfiguration(config);
      getPluginCache(id).putConfig(config);
      
      updateLastModifiedFlag(id);
   }

   @Override
   public void unregisterConfiguration(long id, String configName) {
      this.pluginConfValueDao.deleteConfiguration(id, configName);
      this.getPluginCache(id).removeConfig(configName);
      
      if (!LAST_UPDATED_PRM.equals(configName)) {
         updateLastModifiedFlag(id);
      }
   }
    
   @Override
   public void setConfigurationValue(long id, String configName, String value) {
      PluginConfigCache cache = getPluginCache(id);
      // Lookup goes to the cache, then the database. A new row is inserted only when both miss.
      PluginConfValue val = cache.getConfig(configName);
      
      if (val == null) {
         val = this.pluginConfValueDao.getConfiguration(id, configName);
      }
      
      if (val == null) {
         //create new value
         if (!valueIsLong(value)) {
            // A new setting takes the value as both its value and its default, in the short or
            // long slots according to its length.
            val = new PluginConfValue(id, configName, value, value, "", "");
         }
         else {
            val = new PluginConfValue(id, configName, "", "", value, value);
         }
         
         this.pluginConfValueDao.insertConfiguration(val);
      }
      else {
         //update existing
         if (!valueIsLong(value)) {
            val.setValue(value);
            val.setLongValue("");
         }
         else {
            val.setLongValue(value);
            val.setValue("");
         }
         
         this.pluginConfValueDao.updateConfiguration(val);
      }
      
      cache.putConfig(val);
      
      // The stamp update is skipped for the stamp itself. updateLastModifiedFlag calls back into
      // this method, so without the check every write would recurse without end.
      if (!LAST_UPDATED_PRM.equals(configName)) {
         updateLastModifiedFlag(id);
      }
   }

   @Override
   public void setConfigurationValue(String pluginName, String configName, String value) {
      long pluginId = this.getPluginId(pluginName);
      
      // An unknown name (id -1) is logged and ignored; no setting is created.
      if (pluginId > 0) {
         setConfigurationValue(pluginId, configName, value);
      }
      else {
         LOG.warn(String.format("No plugin with name '%s' registered", pluginName));
      }
   }

   @Override
   public String getConfigurationValue(long id, String configName) {
      PluginConfigCache cache = getPluginCache(id);
      PluginConfValue val = cache.getConfig(configName);

      // On a cache miss the database row is loaded and put into the cache before it is normalized.
      if (val == null) {
         val = this.pluginConfValueDao.getConfiguration(id, configName);
         cache.putConfig(val);
      }
      
      return normalizeValue(val);
   }
   
    @Override 
    public String getConfigurationValueNoDefault(long id, String configName) {
       PluginConfigCache cache = getPluginCache(id);
       PluginConfValue pcv = cache.getConfig(configName);

       if (pcv == null) {
          pcv = this.pluginConfValueDao.getConfiguration(id, configName);
          cache.putConfig(pcv);
       }
       
       return getValueNoDefault(pcv);
    }
   
   @Override
   public Map<String, String> getConfigurationValues(long id) {
      // Always reads the full list from the database rather than the cache, and refreshes the
      // cache with each row.
      List<PluginConfValue> list = this.pluginConfValueDao.getConfigurationValues(id);
      Map<String, String> ret = new HashMap<>();
      
      if (list != null) {
         PluginConfigCache cache = getPluginCache(id);
         
         for (PluginConfValue cfg : list) {
            ret.put(cfg.getName(), normalizeValue(cfg));
            
            cache.putConfig(cfg);
         }
      }
      
      return ret;
   }

   
   @Override   
   public Map<String, String> getConfigurationValuesNoDefault(long id) {
      List<PluginConfValue> list = this.pluginConfValueDao.getConfigurationValues(id);
      Map<String, String> ret = new HashMap<>();
      
      if (list != null) {
         PluginConfigCache cache = getPluginCache(id);
         
         for (PluginConfValue cfg : list) {
            ret.put(cfg.getName(), getValueNoDefault(cfg));
            
            cache.putConfig(cfg);
         }
      }
     
      return ret;
   }
   
    @Override
    public PluginConfValue getConfiguration(long id, String configName) {
       PluginConfigCache cache = getPluginCache(id);
       PluginConfValue val = cache.getConfig(configName);
       
       // Unlike getConfigurationValue, a database hit here is returned without being cached.
       return val != null ? val : this.pluginConfValueDao.getConfiguration(id, configName); 
    }

   @Override
   public void unregisterPlugin(String name) {
      long id = this.getPluginId(name);
      // Setting names are collected through getConfigurationValues, and each row is deleted before
      // the definition. The cache entry is dropped last.
      Map<String, String> map = getConfigurationValues(id);
      
      if (map != null) {
         for (String k : map.keySet()) {
            this.pluginConfValueDao.deleteConfiguration(id, k);
         }
      }
      
      this.pluginDefinitionDao.deletePluginDefinition(id);
      this.caches.remove(id);
   }   


   @Override
   public String getUserValue(String user, String paramName) {
      // User settings live under plugin id 0, with a key built by createUserKey.
      return getConfigurationValue(0, createUserKey(user, paramName));
   }

   @Override
   public void setUserValue(String user, String paramName, String value) {
      setConfigurationValue(0, createUserKey(user, paramName), value);
   }

   @Override
   public Map<String, PluginConfValue> getConfigsMatchingName(String pluginName, String partOfConfigName) {
      long pluginId = this.getPluginId(pluginName);
      
      List<PluginConfValue> configs = this.pluginConfValueDao.getMatchingConfigurationValues(pluginId, partOfConfigName);
      Map<String, PluginConfValue> ret = new HashMap<>();
      
      if (configs != null) {
         PluginConfigCache cache = this.getPluginCache(pluginId);
         
         for (PluginConfValue cfg : configs) {
            ret.put(cfg.getName(), cfg);
            
            cache.putConfig(cfg);
         }
      }
      
      return ret;
   }

   @Override
   public void removeConfigsMatchingName(String pluginName, String partOfConfigName) {
      // Matching rows are fetched, which also caches them. Each is then deleted from the database
      // and from the cache.
      Map<String, PluginConfValue> configs = getConfigsMatchingName(pluginName, partOfConfigName);
      PluginConfigCache cache = getPluginCache(this.getPluginId(pluginName));
      
      for (String configName : configs.keySet()) {
         this.pluginConfValueDao.deleteConfiguration(this.getPluginId(pluginName), configName);
         cache.removeConfig(configName);
      }
   }

   @Override
   public void setConfigurationValues(String pluginName, Collection<PluginConfValue> configs) {
      if (configs != null) {
         long pluginId = this.getPluginId(pluginName);
         
         if (pluginId < 0) {
            LOG.warn(String.format("No plugin with name '%s' registered. Aborting set configuration.", pluginName));
            
            return;
         }
         
         for (PluginConfValue config : configs) {
            // Writes each config's set value, never its default, through setConfigurationValue, so
            // every entry bumps the last-updated stamp.
            setConfigurationValue(this.getPluginId(pluginName), config.getName(), getValueNoDefault(config));
         }
      }
   }

   
   /**
    * Creates an empty cache on the first use of an id; it stays until unregisterPlugin removes it.
    */
   PluginConfigCache getPluginCache(long pluginId) {
      PluginConfigCache cache = this.caches.get(pluginId);
      
      if (cache == null) {
         cache = new PluginConfigCache();
         this.caches.put(pluginId, cache);
      }
      
      return cache;
   }
   
   /**
    * Bypasses the cache so the watcher sees what is stored in the database.
    */
   private String getValueNoCacheNoDefault(long pluginId, String configName) {
      PluginConfValue cfg = this.pluginConfValueDao.getConfiguration(pluginId, configName);
      
      return getValueNoDefault(cfg);
   }

   
   
   private void updateLastModifiedFlag(long pluginId) {
      setConfigurationValue(pluginId, LAST_UPDATED_PRM, String.valueOf(System.currentTimeMillis()));      
   }


   /**
    * Returns the first of value, long value, default and long default whose StringUtils.trim
    * result is non-null. For example, value null, long value null and default "10" give "10". A
    * null input gives null.
    */
   private String normalizeValue(PluginConfValue val) {
      if (val == null) {
         return null;
      }
      
      String value = StringUtils.trim(val.getValue());
      
      if (value == null) {
         value = StringUtils.trim(val.getLongValue());
         
         if (value == null) {
             value = StringUtils.trim(val.getDefaultValue());
         
             if (value == null) {
                value = StringUtils.trim(val.getLongDefaultValue(), false);
             }
         }
      }
      
      return value;
   }

   /**
    * Like normalizeValue but stops after the long value and never reads the default slots.
    */
   private String getValueNoDefault(PluginConfValue pcv) {
      if (pcv == null) {
         return null;
      }
      
      String value = StringUtils.trim(pcv.getValue(), false);
      
      if (StringUtils.trim(value) == null) {
         value = StringUtils.trim(pcv.getLongValue(), false);
      }
      
      return value;
   }
   
   
   private String createUserKey(String user, String paramName) {
      // Builds "UC:" + user + "." + paramName, so user "admin" and parameter "theme" give
      // "UC:admin.theme".
      return new StringBuilder("UC:").append(user).append(".").append(paramName).toString();
   }
   
   private boolean valueIsLong(String val) {
      // Null counts as short. A 255-character value is short and a 256-character value is long.
      return val != null && val.length() > LONG_LIMIT_CONFIG_VALUE;
   }

   @Override
   public void destroy() throws Exception {
      try {
         // The stop flag is checked only between sleeps, and the thread is not interrupted. The
         // join waits at most one interval, so destroy may return while the thread is still
         // sleeping.
         watcherThread.signalStop();
         watcherThread.join(CONFIG_WATCHER_SLEEP_INTERVAL);
      }
      catch (Throwable t) {
         LOG.warn("Error stopping configuration watcher thread.", t);
      }
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // The isAlive check keeps a repeated call from starting the running thread again, which
      // Thread.start forbids.
      if (!watcherThread.isAlive()) {
         watcherThread.start();
      }
   }


   private class ConfigurationWatcherThread extends Thread {
      
      /**
       * Maps a plugin id to the last stamp acted on. It is concurrent because addPlugin runs on
       * request threads while run iterates the map.
       */
      private Map<Long, Long> lastUpdatedTimestamps;
      private volatile boolean mustStop = false;

      private ConfigurationWatcherThread() {
         lastUpdatedTimestamps = new ConcurrentHashMap<Long, Long>();

         // Each existing plugin starts with the current time as its baseline, so stamps written
         // before startup trigger no event.
         Map<Long, String> plugins = getPlugins();

         if (plugins.isEmpty()) {
            return;
         }

         for(Long pluginId : plugins.keySet()) {
            this.addPlugin(pluginId);
         }
      }

      @Override
      public void run() {
         LOG.debug("Configuration watcher started");

         try {
            while(!mustStop) {
               // Sleeps before each check, so the first check comes five seconds after start. An
               // interrupt ends the loop through the outer catch.
               Thread.sleep(CONFIG_WATCHER_SLEEP_INTERVAL);

               try {
                  checkTimestamps();
               }
               catch (RuntimeException e) {
                  LOG.warn("Error checking configuration timestamps.", e);
               }
            }
         }
         catch (InterruptedException ignore) {}

         LOG.debug("Configuration watcher stopped");
      }

      public void signalStop() {
         mustStop = true;
      }

      public void addPlugin(long pluginId) {
         lastUpdatedTimestamps.put(pluginId, System.currentTimeMillis());
      }

      private void checkTimestamps() {
         for(Map.Entry<Long, Long> tsEntry : lastUpdatedTimestamps.entrySet()) {
            long lastUpdated = getLastUpdatedNoCache(tsEntry.getKey());

            // Example: a plugin tracked from 1000 whose stamp is then written as 3000 is reset and
            // announced on the next pass, and 3000 becomes its baseline, so each change fires
            // once. Writes from this instance bump the stamp too, so its own cache is reset as
            // well.
            if (lastUpdated > tsEntry.getValue()) {
               tsEntry.setValue(lastUpdated);

               getPluginCache(tsEntry.getKey()).reset();
               notifyConfigurationUpdate(tsEntry.getKey());
            }
         }
      }

      private long getLastUpdatedNoCache(Long pluginId) {
         String cfg = getValueNoCacheNoDefault(pluginId, LAST_UPDATED_PRM);

         // A missing or unparsable stamp goes through StringUtils.longValue with 0 as the default,
         // which never exceeds a baseline.
         return StringUtils.longValue(cfg, 0);
      }

      private void notifyConfigurationUpdate(Long pluginId) {
         String pluginName = getPluginName(pluginId);
         
         if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Configuration change detected for plugin %s (%s).", pluginName, pluginId));
         }
         
         // Listeners such as AbstractPluginConfigUpdateListener filter these events by plugin
         // name.
         eventPublisher.publish(new PluginConfigurationUpdatedEvent(pluginId, pluginName));
      }
   }

}
