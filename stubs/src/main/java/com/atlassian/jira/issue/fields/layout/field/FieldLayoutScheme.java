// Stand-in for the host's com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutScheme {
    Long getId();

    String getName();
}
