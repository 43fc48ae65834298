// Stand-in for the host's com.atlassian.jira.service.ServiceManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.service;

import java.util.Collection;
import java.util.Map;

public interface ServiceManager {

    Collection<JiraServiceContainer> getServices();

    JiraServiceContainer getServiceWithId(Long id) throws Exception;

    JiraServiceContainer addService(String name, Class<? extends AbstractService> serviceClass, long delay, Map<String, String[]> params)
            throws Exception;

    void editService(Long id, long delay, Map<String, String[]> params) throws Exception;

    void removeService(Long id) throws Exception;

    void refreshService(Long id) throws Exception;
}
