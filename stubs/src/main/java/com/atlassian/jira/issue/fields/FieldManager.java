// Stand-in for the host's com.atlassian.jira.issue.fields.FieldManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields;

public interface FieldManager {
    Field getField(String id);

    void refresh();

    boolean isCustomField(String id);

    CustomField getCustomField(String id);
}
