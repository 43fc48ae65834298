// Stand-in for the host's com.atlassian.jira.issue.customfields.impl.MultiSelectCFType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.impl;

import java.util.Collection;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;

public abstract class MultiSelectCFType implements CustomFieldType<Collection<Option>, Option> {
}
