// Stand-in for the host's com.atlassian.jira.project.Project (Jira and its libraries are not rebuilt).
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import org.ofbiz.core.entity.GenericValue;

public interface Project {
    Long getId();

    String getKey();

    String getName();

    String getDescription();

    String getUrl();

    String getLeadUserKey();

    ApplicationUser getProjectLead();

    Long getAssigneeType();

    Avatar getAvatar();

    ProjectCategory getProjectCategoryObject();

    Collection<ProjectComponent> getProjectComponents();

    GenericValue getGenericValue();
}
