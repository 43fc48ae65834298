// Stand-in for the host's com.atlassian.jira.issue.fields.Field (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields;

public interface Field {
    String getId();

    String getName();
}
