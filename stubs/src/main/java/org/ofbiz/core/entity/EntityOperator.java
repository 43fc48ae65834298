// Stand-in for the host's org.ofbiz.core.entity.EntityOperator (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

import java.util.regex.Pattern;

public class EntityOperator {
    public static final EntityOperator EQUALS = new EntityOperator();
    public static final EntityOperator LIKE = new EntityOperator();

    private EntityOperator() {
    }

    /**
     * EQUALS compares with equals; LIKE matches the SQL pattern, % for any text and _ for one character.
     */
    public boolean compare(Object lhs, Object rhs) {
        if (this == LIKE) {
            if (lhs == null || rhs == null) {
                return false;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : rhs.toString().toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return lhs.toString().matches(regex.toString());
        }
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}
