// Stand-in for the host's com.atlassian.jira.event.type.EventTypeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.type;

import java.util.Collection;
import java.util.Map;

public interface EventTypeManager {
    Map<Long, EventType> getEventTypesMap();

    Collection<EventType> getEventTypes();

    EventType getEventType(Long id);
}
