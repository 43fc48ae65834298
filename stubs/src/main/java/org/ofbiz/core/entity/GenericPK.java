// Stand-in for the host's org.ofbiz.core.entity.GenericPK (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

import java.util.Map;

public class GenericPK extends GenericEntity {
    public GenericPK(String entityName, Map<String, ?> fields) {
        super(entityName, fields);
    }
}
