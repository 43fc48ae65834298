// Stand-in for the host's com.atlassian.jira.security.roles.ProjectRole (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();

    String getName();
}
