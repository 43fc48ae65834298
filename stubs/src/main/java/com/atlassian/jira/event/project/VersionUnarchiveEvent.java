// Stand-in for the host's com.atlassian.jira.event.project.VersionUnarchiveEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionUnarchiveEvent extends AbstractVersionEvent {
    public VersionUnarchiveEvent(long versionId) {
        super(versionId);
    }
}
