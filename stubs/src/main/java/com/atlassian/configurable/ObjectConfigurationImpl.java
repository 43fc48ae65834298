// Stand-in for the host's com.atlassian.configurable.ObjectConfigurationImpl (Jira and its libraries are not rebuilt).
package com.atlassian.configurable;

import java.util.Map;

public class ObjectConfigurationImpl implements ObjectConfiguration {
    public ObjectConfigurationImpl(Map<String, ? extends ObjectConfigurationProperty> properties, ObjectDescriptor descriptor) {
    }
}
