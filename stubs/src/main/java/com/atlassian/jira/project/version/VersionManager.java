// Stand-in for the host's com.atlassian.jira.project.version.VersionManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.project.version;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.project.Project;
import java.util.Date;
import java.util.List;

public interface VersionManager {
    Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion) throws CreateException;

    Version getVersion(Long id);

    Version getVersion(Long projectId, String versionName);

    List<Version> getVersions(Project project);

    void archiveVersion(Version version, boolean archive);

    void releaseVersion(Version version, boolean release);

    Version editVersionDetails(Version version, String name, String description);

    void editVersionReleaseDate(Version version, Date releaseDate);

    void editVersionStartDate(Version version, Date startDate);

    void editVersionStartReleaseDate(Version version, Date startDate, Date releaseDate);
}
