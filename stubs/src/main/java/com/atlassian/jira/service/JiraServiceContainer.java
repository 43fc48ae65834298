// Stand-in for the host's com.atlassian.jira.service.JiraServiceContainer (Jira and its libraries are not rebuilt).
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfigurationException;

public interface JiraServiceContainer {
    Long getId();

    String getName();

    long getDelay();

    String getServiceClass();

    boolean isUsable();

    String getProperty(String propertyKey) throws ObjectConfigurationException;
}
