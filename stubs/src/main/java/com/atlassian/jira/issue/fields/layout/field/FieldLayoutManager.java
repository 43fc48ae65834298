// Stand-in for the host's com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.project.Project;
import java.util.List;

public interface FieldLayoutManager {
    FieldConfigurationScheme getFieldConfigurationScheme(Project project);

    List<FieldLayoutScheme> getFieldLayoutSchemes();

    void addSchemeAssociation(Project project, Long fieldConfigurationSchemeId);

    void removeSchemeAssociation(Project project, Long fieldConfigurationSchemeId);

    void refresh();

    FieldLayout getFieldLayout(Project project, String issueTypeId);
}
