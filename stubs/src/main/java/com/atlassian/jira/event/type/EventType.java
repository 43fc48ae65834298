// Stand-in for the host's com.atlassian.jira.event.type.EventType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.type;

public class EventType {
    public static final Long ISSUE_UPDATED_ID = 2L;

    private final Long id;
    private final String name;

    public EventType(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
