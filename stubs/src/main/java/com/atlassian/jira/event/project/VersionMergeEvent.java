// Stand-in for the host's com.atlassian.jira.event.project.VersionMergeEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.project;

public class VersionMergeEvent extends AbstractVersionEvent {
    private final long mergedVersionId;

    public VersionMergeEvent(long versionId, long mergedVersionId) {
        super(versionId);
        this.mergedVersionId = mergedVersionId;
    }

    public long getMergedVersionId() {
        return mergedVersionId;
    }
}
