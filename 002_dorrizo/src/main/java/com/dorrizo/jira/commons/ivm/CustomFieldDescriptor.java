/*
 * A field descriptor that also exposes the issue and custom field it was made for.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldDescriptor<J, S> extends FieldDescriptor<J, S>
{
    public Issue getIssue();

    public CustomField getCustomField();
}
