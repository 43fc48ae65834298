// Stand-in for the host's com.atlassian.jira.event.project.VersionCreateEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionCreateEvent extends AbstractVersionEvent {
    public VersionCreateEvent(long versionId) {
        super(versionId);
    }
}
