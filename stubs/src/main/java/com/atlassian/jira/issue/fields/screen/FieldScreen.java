// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreen (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreen {
    Long getId();

    String getName();

    void setName(String name);

    void setDescription(String description);

    List<FieldScreenTab> getTabs();

    FieldScreenTab addTab(String tabName);

    void store();
}
