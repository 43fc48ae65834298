// Stand-in for the host's com.atlassian.jira.config.properties.ApplicationProperties (Jira and its libraries are not rebuilt).
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);
}
