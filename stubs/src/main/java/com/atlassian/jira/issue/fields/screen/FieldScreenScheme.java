// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenScheme (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

public interface FieldScreenScheme {
    Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems();
}
