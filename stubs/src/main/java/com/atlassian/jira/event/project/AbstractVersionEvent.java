// Stand-in for the host's com.atlassian.jira.event.project.AbstractVersionEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public abstract class AbstractVersionEvent {
    private final long versionId;

    public AbstractVersionEvent(long versionId) {
        this.versionId = versionId;
    }

    public long getVersionId() {
        return versionId;
    }
}
