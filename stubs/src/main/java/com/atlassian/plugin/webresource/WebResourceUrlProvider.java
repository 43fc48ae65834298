// Stand-in for the host's com.atlassian.plugin.webresource.WebResourceUrlProvider (Jira and its libraries are not rebuilt).
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider {
    String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
