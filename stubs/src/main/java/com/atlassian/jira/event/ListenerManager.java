// Stand-in for the host's com.atlassian.jira.event.ListenerManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event;

import java.util.Map;

public interface ListenerManager {

    Map<String, JiraListener> getListeners();

    JiraListener createListener(String name, Class<? extends JiraListener> clazz);

    void deleteListener(Class<? extends JiraListener> clazz);

    void refresh();
}
