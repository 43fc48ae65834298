// Stand-in for the host's com.atlassian.jira.event.project.VersionUnreleaseEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionUnreleaseEvent extends AbstractVersionEvent {
    public VersionUnreleaseEvent(long versionId) {
        super(versionId);
    }
}
