// Stand-in for the host's com.atlassian.jira.project.version.Version (Jira and its libraries are not rebuilt).
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;
import java.util.Date;

public interface Version {
    Long getId();

    String getName();

    String getDescription();

    Project getProjectObject();

    Date getStartDate();

    Date getReleaseDate();

    boolean isArchived();

    boolean isReleased();
}
