// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenTab (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import java.util.List;
import org.ofbiz.core.entity.GenericValue;

public interface FieldScreenTab {
    String getName();

    List<FieldScreenLayoutItem> getFieldScreenLayoutItems();

    void addFieldScreenLayoutItem(String fieldId);

    void addFieldScreenLayoutItem(String fieldId, int position);

    FieldScreen getFieldScreen();

    GenericValue getGenericValue();
}
