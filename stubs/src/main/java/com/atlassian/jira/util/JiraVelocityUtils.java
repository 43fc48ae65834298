// Stand-in for the host's com.atlassian.jira.util.JiraVelocityUtils (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import java.util.HashMap;
import java.util.Map;

public class JiraVelocityUtils {
    /**
     * The parameters every Jira view gets: the authentication context, the user and the i18n helper.
     */
    public static Map<String, Object> createVelocityParams(JiraAuthenticationContext authenticationContext) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authcontext", authenticationContext);
        params.put("remoteUser", authenticationContext.getUser());
        params.put("i18n", authenticationContext.getI18nHelper());
        return params;
    }
}
