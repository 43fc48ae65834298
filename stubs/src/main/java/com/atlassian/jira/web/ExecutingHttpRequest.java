// Stand-in for the host's com.atlassian.jira.web.ExecutingHttpRequest (Jira and its libraries are not rebuilt).
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;
import webwork.action.ActionContext;

public final class ExecutingHttpRequest {
    private ExecutingHttpRequest() {
    }

    /**
     * The request the current thread serves, or null outside a request.
     */
    public static HttpServletRequest get() {
        return ActionContext.getRequest();
    }
}
