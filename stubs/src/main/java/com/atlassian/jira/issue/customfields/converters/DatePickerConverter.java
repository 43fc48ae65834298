// Stand-in for the host's com.atlassian.jira.issue.customfields.converters.DatePickerConverter (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.customfields.converters;

public interface DatePickerConverter {
}
