// Stand-in for the host's com.atlassian.jira.bc.license.JiraLicenseService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.license;

public interface JiraLicenseService {
    String getServerId();
}
