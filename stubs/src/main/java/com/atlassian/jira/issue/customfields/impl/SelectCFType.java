// Stand-in for the host's com.atlassian.jira.issue.customfields.impl.SelectCFType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;

public abstract class SelectCFType implements CustomFieldType<Option, Option> {
}
