// Stand-in for the host's org.ofbiz.core.entity.GenericValue (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

import java.util.Map;

public class GenericValue extends GenericEntity {
    private final GenericDelegator delegator;

    public GenericValue(GenericDelegator delegator, String entityName, Map<String, ?> fields) {
        super(entityName, fields);
        this.delegator = delegator;
    }

    public void store() throws GenericEntityException {
        delegator.store(this);
    }
}
