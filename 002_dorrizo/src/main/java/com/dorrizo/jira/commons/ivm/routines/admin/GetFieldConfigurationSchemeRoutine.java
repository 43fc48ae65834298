/*
 * Provides the scheme-name lookup for the inherited get-scheme routine, using the project's field
 * configuration scheme.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.layout.field.FieldConfigurationScheme;
import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;

/**
 * Resolves the name of the field configuration scheme of a project.
 */
@SuppressWarnings("serial")
public class GetFieldConfigurationSchemeRoutine extends AbstractGetSchRoutine {

    public GetFieldConfigurationSchemeRoutine(String name) {
        super(name);
    }

    @Override
    public String getSchemeName(Project prj) {
        // A project with no field configuration scheme yields null here rather than an exception.
        FieldConfigurationScheme fcs = JiraManagers.getFieldLayoutManager().getFieldConfigurationScheme(prj);
        return (fcs != null ? fcs.getName() : null);
    }

}
