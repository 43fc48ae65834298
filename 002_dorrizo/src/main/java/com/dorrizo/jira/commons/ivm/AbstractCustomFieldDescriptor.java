/*
 * Base for custom-field descriptors that keeps the issue and custom field given at construction
 * and returns them unchanged. Subclasses supply the SIL type and the conversions that
 * FieldDescriptor requires.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public abstract class AbstractCustomFieldDescriptor<J, S> implements CustomFieldDescriptor<J, S>
{
    private Issue issue;

    private CustomField customField;

    public AbstractCustomFieldDescriptor(Issue issue, CustomField customField)
    {
        super();

        this.issue = issue;
        this.customField = customField;
    }

    @Override
	public Issue getIssue()
    {
        return issue;
    }

    @Override
	public CustomField getCustomField()
    {
        return customField;
    }
}
