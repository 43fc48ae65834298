// Stand-in for the host's org.ofbiz.core.entity.model.ModelReader (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelReader {
    private final Map<String, ModelEntity> entityCache = new ConcurrentHashMap<String, ModelEntity>();

    /**
     * The entities of the model by name; adding one here adds it to the model.
     */
    public Map<String, ModelEntity> getEntityCache() {
        return entityCache;
    }

    public ModelEntity getModelEntity(String entityName) {
        return entityCache.get(entityName);
    }
}
