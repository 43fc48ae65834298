// Stand-in for the host's com.atlassian.jira.issue.fields.OrderableField (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import java.util.Map;

public interface OrderableField extends Field {
    void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue);
}
