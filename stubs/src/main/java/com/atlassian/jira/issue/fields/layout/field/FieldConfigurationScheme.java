// Stand-in for the host's com.atlassian.jira.issue.fields.layout.field.FieldConfigurationScheme (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldConfigurationScheme {
    Long getId();

    String getName();
}
