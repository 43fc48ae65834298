/*
 * Process-wide singleton that forwards registry calls to a delegate supplied through setRegistry.
 * Until a delegate is set, or after it is reset to null, registrations are silently dropped and
 * lookups return null, so a delegate must be installed before any types are registered.
 */
package com.dorrizo.jira.commons.pluginbridge.livefield;

public class LiveFieldTypeRegistryHolder implements LiveFieldTypeRegistry {

    private LiveFieldTypeRegistry registry;

    private LiveFieldTypeRegistryHolder() {
        //Private constructor
    }

    public static LiveFieldTypeRegistryHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void registerLiveFieldType(String typeKey, LiveFieldType lfType) {
        if (registry != null) {
            registry.registerLiveFieldType(typeKey, lfType);
        }
    }

    @Override
    public LiveFieldType getLiveFieldType(String key) {
        return registry != null ? registry.getLiveFieldType(key) : null;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {

        public static final LiveFieldTypeRegistryHolder INSTANCE = new LiveFieldTypeRegistryHolder();
    }

    public LiveFieldTypeRegistry getRegistry() {
        return registry;
    }

    public void setRegistry(LiveFieldTypeRegistry registry) {
        this.registry = registry;
    }

}
