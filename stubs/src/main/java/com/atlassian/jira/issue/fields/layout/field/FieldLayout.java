// Stand-in for the host's com.atlassian.jira.issue.fields.layout.field.FieldLayout (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.layout.field;

import java.util.List;

public interface FieldLayout {
    List<FieldLayoutItem> getFieldLayoutItems();
}
