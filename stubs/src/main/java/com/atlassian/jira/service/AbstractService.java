// Stand-in for the host's com.atlassian.jira.service.AbstractService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.opensymphony.module.propertyset.PropertySet;

public abstract class AbstractService {
    private PropertySet properties;

    public void init(PropertySet props) throws ObjectConfigurationException {
        this.properties = props;
    }

    public String getProperty(String propertyKey) throws ObjectConfigurationException {
        return properties == null ? null : properties.getString(propertyKey);
    }

    public abstract void run();

    public abstract ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException;
}
