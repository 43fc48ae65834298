/*
 * Singleton map from string keys to GenericDao instances. Registering a key that already exists
 * replaces the old DAO, and looking up an unknown key returns null.
 */
package com.dorrizo.jira.commons.pluginbridge.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaoAccessorRegistry {

    /**
     * ConcurrentHashMap allows concurrent use but rejects null keys and values, so a null key or
     * DAO passed to any method here throws NullPointerException.
     */
    private Map<String, GenericDao> REGISTRY = new ConcurrentHashMap<>();

    public static DaoAccessorRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        public static final DaoAccessorRegistry INSTANCE = new DaoAccessorRegistry();
    }

    public void registerGenericDAO(String key, GenericDao dao) {
        REGISTRY.put(key, dao);
    }

    public void unregisterGenericDAO(String key) {
        REGISTRY.remove(key);
    }

    public GenericDao getGenericDAO(String key) {
        return REGISTRY.get(key);
    }
}
