// Stand-in for the host's com.atlassian.jira.event.ProjectDeletedEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event;

public class ProjectDeletedEvent {
    private final Long id;
    private final String key;

    public ProjectDeletedEvent(Long id, String key) {
        this.id = id;
        this.key = key;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
