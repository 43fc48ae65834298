// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreenRenderTab {
    List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItemsForProcessing();
}
