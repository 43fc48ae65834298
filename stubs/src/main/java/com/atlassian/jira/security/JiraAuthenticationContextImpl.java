// Stand-in for the host's com.atlassian.jira.security.JiraAuthenticationContextImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security;

public class JiraAuthenticationContextImpl {
    /**
     * The stand-in keeps no per-request cache, so there is nothing to clear.
     */
    public static void clearRequestCache() {
    }
}
