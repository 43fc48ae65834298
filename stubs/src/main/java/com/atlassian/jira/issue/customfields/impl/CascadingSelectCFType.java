// Stand-in for the host's com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.impl;

import java.util.Map;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;

public abstract class CascadingSelectCFType implements CustomFieldType<Map<String, Option>, Option> {
    public static final String PARENT_KEY = null;
}
