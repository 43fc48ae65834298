// Stand-in for the host's com.atlassian.jira.issue.fields.ConfigurableField (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields;

public interface ConfigurableField extends OrderableField {
}
