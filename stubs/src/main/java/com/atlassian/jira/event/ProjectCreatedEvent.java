// Stand-in for the host's com.atlassian.jira.event.ProjectCreatedEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event;

public class ProjectCreatedEvent {
    private final Long id;

    public ProjectCreatedEvent(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
