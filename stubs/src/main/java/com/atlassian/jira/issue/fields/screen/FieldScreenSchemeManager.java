// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreenSchemeManager {
}
