// Stand-in for the host's com.atlassian.jira.event.project.VersionMoveEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionMoveEvent extends AbstractVersionEvent {
    public VersionMoveEvent(long versionId) {
        super(versionId);
    }
}
