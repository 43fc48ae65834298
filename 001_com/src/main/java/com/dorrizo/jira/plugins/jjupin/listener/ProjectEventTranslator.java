/*
 * Maps project created and deleted events to their SIL events; any other object, or null, gives
 * null. Both event types use fixed ids, -200 and -201, declared here.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.ProjectCreatedEvent;
import com.atlassian.jira.event.ProjectDeletedEvent;

import java.util.LinkedHashSet;
import java.util.Set;

public class ProjectEventTranslator implements SILEventTranslator {

  public static final SILEventType PROJECT_CREATED = new SILEventTypeImpl(-200L, "Project Created");
  public static final SILEventType PROJECT_DELETED = new SILEventTypeImpl(-201L, "Project Deleted");

  /**
   * Filled by the instance initializer in that order; getKnownSilEventTypes hands out this same
   * mutable set, not a copy.
   */
  private final Set<SILEventType> knownTypes = new LinkedHashSet<SILEventType>();
	{
    knownTypes.add(PROJECT_CREATED);
    knownTypes.add(PROJECT_DELETED);
  }

  @Override
	public SILEvent createEvent(Object jiraEvent) {

    if (jiraEvent == null) {
      return null;
    }

		if (jiraEvent instanceof ProjectCreatedEvent) {
			return new ProjectCreatedSILEvent((ProjectCreatedEvent) jiraEvent);
		} else if (jiraEvent instanceof ProjectDeletedEvent) {
			return new ProjectDeletedSILEvent((ProjectDeletedEvent) jiraEvent);
		}

		return null;
	}

  @Override
  public Set<SILEventType> getKnownSilEventTypes() {
    return knownTypes;
  }

}
