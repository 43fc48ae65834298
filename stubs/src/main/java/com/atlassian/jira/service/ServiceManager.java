// Stand-in for the host's com.atlassian.jira.service.ServiceManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.service;

public interface ServiceManager {
}
