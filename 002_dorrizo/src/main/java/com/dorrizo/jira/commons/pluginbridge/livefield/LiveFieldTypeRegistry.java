/*
 * Contract for storing live field types under a string key and fetching them back by key.
 */
package com.dorrizo.jira.commons.pluginbridge.livefield;

public interface LiveFieldTypeRegistry {

    public void registerLiveFieldType(String typeKey, LiveFieldType lfType);

    public LiveFieldType getLiveFieldType(String key);

}
