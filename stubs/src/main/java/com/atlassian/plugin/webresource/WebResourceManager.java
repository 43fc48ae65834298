// Stand-in for the host's com.atlassian.plugin.webresource.WebResourceManager (Jira and its libraries are not rebuilt).
package com.atlassian.plugin.webresource;

public interface WebResourceManager {
    void requireResource(String moduleCompleteKey);
}
