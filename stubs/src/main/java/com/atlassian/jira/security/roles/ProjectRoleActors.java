// Stand-in for the host's com.atlassian.jira.security.roles.ProjectRoleActors (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security.roles;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

public interface ProjectRoleActors {
    Set<ApplicationUser> getApplicationUsers();
}
