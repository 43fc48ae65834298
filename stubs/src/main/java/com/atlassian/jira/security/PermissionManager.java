// Stand-in for the host's com.atlassian.jira.security.PermissionManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface PermissionManager {
    boolean hasPermission(int permissionsId, ApplicationUser user);

    boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user);

    boolean hasPermission(int permissionsId, Project project, ApplicationUser user);

    Collection<Project> getProjects(int permissionId, ApplicationUser user);
}
