// Stand-in for the host's com.atlassian.jira.event.project.VersionDeleteEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionDeleteEvent extends AbstractVersionEvent {
    public VersionDeleteEvent(long versionId) {
        super(versionId);
    }
}
