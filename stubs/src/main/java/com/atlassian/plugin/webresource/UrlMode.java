// Stand-in for the host's com.atlassian.plugin.webresource.UrlMode (Jira and its libraries are not rebuilt).
package com.atlassian.plugin.webresource;

public enum UrlMode {
    ABSOLUTE, RELATIVE, AUTO
}
