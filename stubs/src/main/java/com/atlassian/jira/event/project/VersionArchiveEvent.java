// Stand-in for the host's com.atlassian.jira.event.project.VersionArchiveEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionArchiveEvent extends AbstractVersionEvent {
    public VersionArchiveEvent(long versionId) {
        super(versionId);
    }
}
