// Stand-in for the host's org.ofbiz.core.entity.GenericEntity (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds an entity name and a field map copied from the constructor argument; typed getters cast
 * stored values, and equality compares both.
 */
public class GenericEntity {
    private final String entityName;
    protected final Map<String, Object> fields = new HashMap<String, Object>();

    protected GenericEntity(String entityName, Map<String, ?> fields) {
        this.entityName = entityName;
        if (fields != null) {
            this.fields.putAll(fields);
        }
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value != null ? value.toString() : null;
    }

    public Long getLong(String name) {
        return (Long) get(name);
    }

    public Timestamp getTimestamp(String name) {
        return (Timestamp) get(name);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && entityName.equals(((GenericEntity) o).entityName)
                && fields.equals(((GenericEntity) o).fields);
    }

    @Override
    public int hashCode() {
        return entityName.hashCode() * 31 + fields.hashCode();
    }

    @Override
    public String toString() {
        return entityName + fields;
    }
}
