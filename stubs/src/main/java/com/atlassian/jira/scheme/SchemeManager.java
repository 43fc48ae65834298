// Stand-in for the host's com.atlassian.jira.scheme.SchemeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.scheme;

import com.atlassian.jira.project.Project;
import java.util.List;

public interface SchemeManager {
    Scheme getSchemeFor(Project project);

    Scheme getSchemeObject(String name);

    Scheme getSchemeObject(Long id);

    void addSchemeToProject(Project project, Scheme scheme);

    void addDefaultSchemeToProject(Project project);

    void removeSchemesFromProject(Project project);

    List<Project> getProjects(Scheme scheme);

    Scheme getDefaultSchemeObject();
}
