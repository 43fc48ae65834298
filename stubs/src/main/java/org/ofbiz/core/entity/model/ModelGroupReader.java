// Stand-in for the host's org.ofbiz.core.entity.model.ModelGroupReader (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelGroupReader {
    private final Map<String, String> groupCache = new ConcurrentHashMap<String, String>();

    /**
     * The group of each entity, by entity name.
     */
    public Map<String, String> getGroupCache() {
        return groupCache;
    }
}
