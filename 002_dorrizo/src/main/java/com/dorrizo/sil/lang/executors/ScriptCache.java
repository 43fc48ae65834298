/*
 * Holds parsed script trees shared across the process, keyed by program name and stored with the
 * source timestamp they were parsed from. The single cache is created lazily under a read-write
 * lock and dropped by reset, after which the next access builds a new, empty one. Entries live in
 * a least-recently-used map wrapped for synchronized access, so the least recently used name is
 * evicted once the configured capacity is reached.
 */
package com.dorrizo.sil.lang.executors;

import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.grammar.SimpleNode;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.LRUMap;

/**
 * Script Cache: creates a cache for scripts
 */
public class ScriptCache
{
    private static final int DEFAULT_CACHE_SIZE = 100;

    public static final String SIL_JCIE_SIZE = "sil.JCIE.size";

    private static ScriptCache instance;

    private static final ReentrantReadWriteLock instanceLock = new ReentrantReadWriteLock(false);

    private Map<String, CacheEntry> map;

    private ScriptCache()
    {
        int sz = SilConfigurationProvider.getConfig().getSilCacheSize();
        // A configured size of zero or less falls back to 100 entries; with 100 entries, storing a
        // 101st name evicts the least recently used one.
        map = Collections.synchronizedMap(new LRUMap(sz > 0 ? sz : DEFAULT_CACHE_SIZE));
    }

    private static ScriptCache getInstance()
    {
        try
        {
            instanceLock.readLock().lock();

            if (instance == null)
            { // double-checked locking
                try
                {
                    // The read lock must be released before taking the write lock, because a
                    // ReentrantReadWriteLock cannot upgrade a held read lock and would block
                    // forever.
                    instanceLock.readLock().unlock();
                    instanceLock.writeLock().lock();
                    if (instance == null) instance = new ScriptCache();
                }
                finally
                {
                    // Reacquiring the read lock before releasing the write lock downgrades the
                    // lock, which keeps the outer finally's unlock balanced.
                    instanceLock.readLock().lock();
                    instanceLock.writeLock().unlock();
                }
            }
            return instance;
        }
        finally
        {
            instanceLock.readLock().unlock();
        }
    }

    public static void reset()
    {
        try
        {
            instanceLock.writeLock().lock();
            instance = null;
        }
        finally
        {
            instanceLock.writeLock().unlock();
        }
    }

    static CacheEntry getCacheEntry(String key)
    {
        return getInstance().map.get(key);
    }

    static void updateCacheEntry(SILScriptSource source, SimpleNode node)
    {
        CacheEntry ce = new CacheEntry();

        ce.ts = source.getTimestamp();
        ce.node = node;
        // Replaces any earlier entry under the same name.
        getInstance().map.put(source.getProgramName(), ce);
    }

    static class CacheEntry
    {
        long ts;

        SimpleNode node;
    }
}
