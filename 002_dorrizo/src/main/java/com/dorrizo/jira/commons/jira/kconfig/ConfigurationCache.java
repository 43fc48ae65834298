/*
 * Caches configuration lookups for each plugin class loader, with one shared entry for plugin-wide
 * values and one entry per logged-in user name. Static methods find the cache for the caller's
 * class loader through getInstance, then ask a CacheEntry for the value. On a miss, or once the
 * interval has passed, the entry loads the value through PluginConfiguration and keeps it until it
 * expires or expired is called. Three levels of fair read-write locks are used: one for the loader
 * map, one per cache for the user map, and one per entry for its values. PluginConfiguration must
 * be initialized before the first call for a loader, because the constructor reads the timeout
 * through it.
 */
package com.dorrizo.jira.commons.jira.kconfig;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationCache {
    private static final Log LOG = LogFactory.getLog(ConfigurationCache.class);
    /**
     * Seconds: the constructor multiplies by 1000, so 300 becomes 300000 ms of cache life.
     */
    private static final int DEFAULT_INTERVAL = 300;

    public static final String GENERAL_CONFIGURATION_TIMEOUT = "general.Configuration Timeout";
    /**
     * Keyed by class loader so each plugin gets its own cache; the Class that first reaches a
     * loader fixes cls, which the global entry of that cache uses.
     */
    private static Map<ClassLoader, ConfigurationCache> instances = new HashMap<>();
    private static final ReentrantReadWriteLock instancesLock = new ReentrantReadWriteLock(true);

    private ReentrantReadWriteLock mainLock = new ReentrantReadWriteLock(true);

    private Class<?> cls;
    /**
     * Milliseconds, compared with System.currentTimeMillis; zero or less turns caching off in
     * CacheEntry.get.
     */
    private long cacheInterval;
    /**
     * User name to that user's entry; entries are added under mainLock's write lock and are never
     * removed.
     */
    private Map<String, CacheEntry> entries;
    private GlobalCacheEntry global;
    
    private ConfigurationCache(Class<?> cls) {
        // The configured timeout is in seconds, so a setting of 60 gives 60000 ms.
        cacheInterval = StringUtils.intValue(PluginConfiguration.getConfigValue(cls, GENERAL_CONFIGURATION_TIMEOUT), DEFAULT_INTERVAL) * 1000L;
        entries = new HashMap<>();
        global = new GlobalCacheEntry();
        this.cls = cls;
    }

    private static ConfigurationCache getInstance(Class<?> cls) {
        final ClassLoader cl = cls.getClassLoader();
        try { 
            // A ReentrantReadWriteLock cannot upgrade a read lock, so the read lock is released
            // before the write lock is taken. The map is checked again because another thread may
            // have created the instance in between.
            instancesLock.readLock().lock();
            if (instances.get(cl) == null) {
                try {
                    instancesLock.readLock().unlock();
                    instancesLock.writeLock().lock();                    
                    if (instances.get(cl) == null) {        
                        instances.put(cl, new ConfigurationCache(cls));
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Created instance for ConfigurationCache, Class loader %s", cl));
                        }
                    }
                } finally {
                    // Taking the read lock before releasing the write lock downgrades the lock, so
                    // the outer finally still has a read lock to release.
                    instancesLock.readLock().lock();                    
                    instancesLock.writeLock().unlock();
                }
            }
        } finally {
            instancesLock.readLock().unlock();            
        }
        return instances.get(cl);
    }
    
    public static void setCacheInterval(Class<?> cls, long interval) {
        // The interval is stored as given and compared with millisecond time, so callers pass
        // milliseconds, not the seconds used by the configuration key.
        ConfigurationCache inst = getInstance(cls);        
        try {
            inst.mainLock.writeLock().lock();
            inst.cacheInterval = interval;
        } finally {
            inst.mainLock.writeLock().unlock();            
        }
    }
    
    public static String getUserValue(Class<?> cls, String name) {
        // With no logged-in user there is no key for an entry, so null is returned without
        // touching the cache.
        if (CurrentUserHelper.getLoggedInUser() == null) {
            return null;
        }
        final String user = CurrentUserHelper.getLoggedInUserName();        
        ConfigurationCache inst = getInstance(cls);        
        try {
            inst.mainLock.readLock().lock();
            CacheEntry centry = inst.entries.get(user);
            if (centry == null) {
                try {
                    // Same release, lock and recheck sequence as getInstance: drop the read lock,
                    // take the write lock, then look again before creating the user's entry.
                    inst.mainLock.readLock().unlock();
                    inst.mainLock.writeLock().lock();
                    centry = inst.entries.get(user);
                    if (centry == null) {
                        centry = inst.initializeEntry(user);
                    }
                } finally {
                    inst.mainLock.readLock().lock();
                    inst.mainLock.writeLock().unlock();
                }
            }
            // The value lookup runs under the entry's own lock; mainLock's read lock only keeps
            // the entries map stable while it runs.
            return centry.get(name);
        } finally {
            inst.mainLock.readLock().unlock();
        }        
    }
    
    public static void expiredForUser(Class<?> cls) {
        final String user = CurrentUserHelper.getLoggedInUserName();     
        ConfigurationCache inst = getInstance(cls);
        try {
            // Only the read lock is needed because the map itself is not changed; the entry's own
            // write lock guards the reset.
            inst.mainLock.readLock().lock();
            CacheEntry centry = inst.entries.get(user);
            if (centry != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Expired config for user %s", user));                
                }
                centry.expired();
            }
        } finally {
            inst.mainLock.readLock().unlock();            
        }
    }

    public static String getGlobalValue(Class<?> cls, String name) {
        // No mainLock here, since global is assigned once in the constructor and is guarded by its
        // own lock.
        return getInstance(cls).global.get(name);
    }
    
    public static void expiredGlobal(Class<?> cls) {
        getInstance(cls).global.expired();
    }
    
    /**
     * The caller must hold mainLock's write lock, because the HashMap is changed.
     */
    private CacheEntry initializeEntry(final String user) {
        final CacheEntry entry = new UserCacheEntry(user);
        entries.put(user, entry);
        return entry;
    }   
    
    abstract class CacheEntry {
        /**
         * One timestamp covers every name in the entry, and each load of any name resets it.
         */
        private long timestamp = System.currentTimeMillis();
        private Map<String, String> cachedEntries = new HashMap<>();
        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
        private String user;
        
        CacheEntry(String user) {
            super();
            this.user = user;
        }
        
        String get(final String name) {
            // Example: with an interval of 300000, a value loaded at time T is served from the map
            // until T+300000. The first get after that reloads the requested name and restarts the
            // clock.
            if (cacheInterval <= 0) {
                return getValue(name);
            }
            try {
                lock.readLock().lock();
                String ret = cachedEntries.get(name);
                if ((ret == null) || (System.currentTimeMillis() > timestamp + cacheInterval)) {
                    try {
                        lock.readLock().unlock();
                        lock.writeLock().lock();                    
                        ret = cachedEntries.get(name);
                        // Rechecked under the write lock, so threads that queued behind the first
                        // loader reuse its result instead of loading again.
                        if ((ret == null) || (System.currentTimeMillis() > timestamp + cacheInterval)) {
                            ret = bareUpdateCache(name);                        
                        }
                    } finally {
                        lock.readLock().lock();
                        lock.writeLock().unlock();
                    }
                }
                // Missing values are cached as "" so that they are not reloaded on every call;
                // that marker is turned back into null here.
                return ret != null && !"".equals(ret) ? ret : null;
            } finally {
                lock.readLock().unlock();
            }            
        }

        public void expired() {
            try {
                lock.writeLock().lock();
                // Replacing the map makes every following get miss and reload; the timestamp is
                // left unchanged.
                cachedEntries = new HashMap<>();
            } finally {
                lock.writeLock().unlock();
            }
        }
        
        private String bareUpdateCache(final String name) {
            String val = getValue(name);
            if (val == null) {
                val = "";
            }
            cachedEntries.put(name, val);
            timestamp = System.currentTimeMillis();
            if (LOG.isDebugEnabled()) {                
                LOG.debug(String.format("Loaded configuration >>%s<< for user >>%s<< (%s)", name, user, val));
            }
            return val;
        }
        
        public String getUser() {
            return user;
        }

        abstract String getValue(final String name);
    }
    
    class UserCacheEntry extends CacheEntry {
        UserCacheEntry(String user) {super(user);}
        
        String getValue(final String name) {
            return PluginConfiguration.getUserConfigValue(getUser(), name);
        }
    }
    
    class GlobalCacheEntry extends CacheEntry {
        /**
         * The empty user only appears in the debug log message.
         */
        GlobalCacheEntry() {super("");}
        
        String getValue(final String name) {
            return PluginConfiguration.getConfigValue(cls, name);
        }
    }    
}
