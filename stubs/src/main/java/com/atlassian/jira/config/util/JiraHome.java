// Stand-in for the host's com.atlassian.jira.config.util.JiraHome (Jira and its libraries are not rebuilt).
package com.atlassian.jira.config.util;

public interface JiraHome {
    String getHomePath();
}
