// Stand-in for the host's com.atlassian.jira.issue.fields.config.FieldConfigScheme (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.project.Project;
import java.util.List;

public interface FieldConfigScheme {
    String getName();

    boolean isGlobal();

    List<Project> getAssociatedProjectObjects();

    ConfigurableField getField();
}
