// Stand-in for the host's com.atlassian.jira.bc.project.component.ProjectComponentManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.bc.EntityNotFoundException;
import java.util.Collection;

public interface ProjectComponentManager {
    ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId) throws IllegalArgumentException;

    ProjectComponent findByComponentName(Long projectId, String componentName);

    Collection<ProjectComponent> getComponents(Collection<Long> ids) throws EntityNotFoundException;
}
