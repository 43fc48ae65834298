// Stand-in for the host's com.atlassian.jira.issue.fields.config.FieldConfig (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.config;

public interface FieldConfig {
}
