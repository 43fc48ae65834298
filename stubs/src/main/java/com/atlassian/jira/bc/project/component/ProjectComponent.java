// Stand-in for the host's com.atlassian.jira.bc.project.component.ProjectComponent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.project.component;

import org.ofbiz.core.entity.GenericValue;

public interface ProjectComponent {
    Long getId();

    String getName();

    String getDescription();

    String getLead();

    GenericValue getGenericValue();
}
