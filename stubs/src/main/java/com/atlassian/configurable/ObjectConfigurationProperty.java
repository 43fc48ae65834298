// Stand-in for the host's com.atlassian.configurable.ObjectConfigurationProperty (Jira and its libraries are not rebuilt).
package com.atlassian.configurable;

public class ObjectConfigurationProperty {
    public ObjectConfigurationProperty(String name, String description, String defaultValue, int type) {
    }
}
