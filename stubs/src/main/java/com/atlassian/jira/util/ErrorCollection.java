// Stand-in for the host's com.atlassian.jira.util.ErrorCollection (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ErrorCollection {
    void addErrorMessage(String message);

    boolean hasAnyErrors();

    Map<String, String> getErrors();

    Collection<String> getErrorMessages();

    Set<Reason> getReasons();

    enum Reason {
        NOT_FOUND(404), NOT_LOGGED_IN(401), FORBIDDEN(403), VALIDATION_FAILED(400), SERVER_ERROR(500);

        private final int httpStatusCode;

        Reason(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        /**
         * The reason with the highest HTTP status code, or null when there are none.
         */
        public static Reason getWorstReason(Collection<Reason> reasons) {
            Reason worst = null;
            for (Reason r : reasons) {
                if (worst == null || r.httpStatusCode > worst.httpStatusCode) {
                    worst = r;
                }
            }
            return worst;
        }
    }
}
