// Stand-in for the host's org.ofbiz.core.entity.EntityExpr (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

public class EntityExpr extends EntityCondition {
    private final String lhs;
    private final EntityOperator operator;
    private final Object rhs;

    public EntityExpr(String lhs, EntityOperator operator, Object rhs) {
        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
    }

    @Override
    public boolean entityMatches(GenericEntity entity) {
        return operator.compare(entity.get(lhs), rhs);
    }
}
