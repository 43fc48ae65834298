// Stand-in for the host's com.atlassian.jira.issue.customfields.CustomFieldType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldType<T, S> {
    String getKey();

    String getName();

    T getValueFromIssue(CustomField field, Issue issue);

    S getSingularObjectFromString(String string) throws FieldValidationException;
}
