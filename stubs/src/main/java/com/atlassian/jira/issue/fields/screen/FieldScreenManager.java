// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

public interface FieldScreenManager {
    Collection<FieldScreen> getFieldScreens();

    Long createFieldScreen(FieldScreen fieldScreen);

    void updateFieldScreen(FieldScreen fieldScreen);

    FieldScreenTab createFieldScreenTab(FieldScreen fieldScreen, String tabName);

    FieldScreen getFieldScreen(Long id);

    Collection<FieldScreenTab> getFieldScreenTabs(String fieldId);
}
