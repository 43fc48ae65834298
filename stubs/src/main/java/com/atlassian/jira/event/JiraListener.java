// Stand-in for the host's com.atlassian.jira.event.JiraListener (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface JiraListener {
    void init(Map params);

    String[] getAcceptedParams();

    boolean isInternal();

    boolean isUnique();

    String getDescription();
}
