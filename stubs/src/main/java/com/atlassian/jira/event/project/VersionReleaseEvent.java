// Stand-in for the host's com.atlassian.jira.event.project.VersionReleaseEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionReleaseEvent extends AbstractVersionEvent {
    public VersionReleaseEvent(long versionId) {
        super(versionId);
    }
}
