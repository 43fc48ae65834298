// Stand-in for the host's com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayoutItem {
    OrderableField getOrderableField();

    boolean isHidden();
}
