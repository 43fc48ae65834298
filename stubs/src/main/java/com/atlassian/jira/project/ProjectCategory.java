// Stand-in for the host's com.atlassian.jira.project.ProjectCategory (Jira and its libraries are not rebuilt).
package com.atlassian.jira.project;

public interface ProjectCategory {
    String getName();

    Long getId();
}
