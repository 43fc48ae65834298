// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldScreenRenderLayoutItem {
    boolean isShow(Issue issue);

    OrderableField getOrderableField();
}
