// Stand-in for the host's org.ofbiz.core.util.UtilDateTime (Jira and its libraries are not rebuilt).
package org.ofbiz.core.util;

import java.sql.Timestamp;

public class UtilDateTime {
    public static Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
