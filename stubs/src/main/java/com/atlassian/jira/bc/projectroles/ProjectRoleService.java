// Stand-in for the host's com.atlassian.jira.bc.projectroles.ProjectRoleService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.projectroles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Collection;

/**
 * Declares only two of the real ProjectRoleService's methods.
 */
public interface ProjectRoleService {
    void addActorsToProjectRole(Collection<String> actors, ProjectRole projectRole, Project project, String actorType, ErrorCollection errorCollection);

    void removeActorsFromProjectRole(Collection<String> actors, ProjectRole projectRole, Project project, String actorType, ErrorCollection errorCollection);
}
