// Stand-in for the host's com.atlassian.jira.issue.customfields.impl.CalculatedCFType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public abstract class CalculatedCFType<T, S> implements CustomFieldType<T, S> {
}
