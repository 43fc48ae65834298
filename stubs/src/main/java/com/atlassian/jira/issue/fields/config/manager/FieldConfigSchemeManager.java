// Stand-in for the host's com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import java.util.List;

public interface FieldConfigSchemeManager {
    FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts, ConfigurableField field);
}
