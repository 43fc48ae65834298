/*
 * Creates field descriptors for an issue and custom field, and exposes a name, a description and a
 * key.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldDescriptorFactory<J, S>
{
    public String getName();

    public String getDescription();

    public String getKey();

    public FieldDescriptor<J, S> createDescriptor(Issue issue, CustomField customField);
}
