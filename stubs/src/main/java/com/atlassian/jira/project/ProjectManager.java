// Stand-in for the host's com.atlassian.jira.project.ProjectManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.project;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import java.util.Collection;
import java.util.List;

public interface ProjectManager {
    Project createProject(String name, String key, String description, String lead, String url, Long assigneeType, Long avatarId);

    List<Project> getProjectObjects();

    Project getProjectObj(Long id);

    Project getProjectObjByKey(String projectKey);

    Project getProjectObjByKeyIgnoreCase(String projectKey);

    Project getProjectObjByName(String projectName);

    User getDefaultAssignee(Project project, Collection<ProjectComponent> components);

    ProjectCategory getProjectCategoryObjectByNameIgnoreCase(String projectCategoryName);

    void setProjectCategory(Project project, ProjectCategory category);

    ProjectCategory getProjectCategoryObject(Long id);

    ProjectCategory getProjectCategoryForProject(Project project);

    Collection<ProjectCategory> getAllProjectCategories();

    Collection<Project> getProjectObjectsFromProjectCategory(Long projectCategoryId);
}
