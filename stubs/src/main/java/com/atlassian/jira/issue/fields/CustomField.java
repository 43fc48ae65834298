// Stand-in for the host's com.atlassian.jira.issue.fields.CustomField (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import java.util.List;

public interface CustomField extends ConfigurableField {
    CustomFieldType getCustomFieldType();

    FieldConfig getRelevantConfig(IssueContext issueContext);

    boolean isInScope(Project project, List<String> issueTypeIds);

    boolean isEnabled();

    boolean isAllProjects();

    List<Project> getAssociatedProjectObjects();
}
