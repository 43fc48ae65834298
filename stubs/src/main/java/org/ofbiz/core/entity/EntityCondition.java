// Stand-in for the host's org.ofbiz.core.entity.EntityCondition (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

public abstract class EntityCondition {
    /**
     * @return true when the entity's fields meet the condition
     */
    public abstract boolean entityMatches(GenericEntity entity);
}
