// Stand-in for the host's org.ofbiz.core.entity.model.ModelEntity (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fields keep insertion order; getField gives the first name match or null, getPksIterator copies
 * key fields.
 */
public class ModelEntity {
    private String entityName;
    private final List<ModelField> fields = new ArrayList<ModelField>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void addField(ModelField field) {
        fields.add(field);
    }

    public ModelField getField(String name) {
        for (ModelField field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public Iterator<ModelField> getPksIterator() {
        List<ModelField> pks = new ArrayList<ModelField>();
        for (ModelField field : fields) {
            if (field.getIsPk()) {
                pks.add(field);
            }
        }
        return pks.iterator();
    }
}
