/*
 * Turns JIRA issue events into SIL events and lists every JIRA event type as a SIL event type.
 * createEvent accepts only IssueEvent, pairing the event's issue, as a MutableIssue, with its type
 * looked up from the event type manager. Any other object, or null, yields null.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueEventTranslator implements SILEventTranslator {

  private static final Log LOG = LogFactory.getLog(IssueEventTranslator.class);

  public IssueEventTranslator() {
  }

  @Override
  public SILEvent createEvent(Object jiraEvent) {

    if (jiraEvent == null) {
      return null;
    }

    if (jiraEvent instanceof IssueEvent) {

      IssueEvent issueEvent = (IssueEvent) jiraEvent;

      // An unknown type id is only logged at debug level; the event is still created with a null
      // type.
      final SILEventType eventType = getEventType(issueEvent);
      if (eventType == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format("Unknown JIRA issue event type %s (event: %s)??!!", issueEvent.getEventTypeId(), issueEvent));
        }
      }

      // Issue events carry no additional parameters here, so that list is null.
      return new SILEventImpl(getIssue(issueEvent), null, eventType);
    }

    return null;
  }

  @Override
  public Set<SILEventType> getKnownSilEventTypes() {
    // The set is rebuilt from the event type manager on each call; entries that are not EventType
    // instances are skipped, and insertion order is kept.
    Set<SILEventType> list = new LinkedHashSet<SILEventType>();
    EventTypeManager em = JiraManagers.getEventTypeManager();
    for (Object o : em.getEventTypes()) {
      if (o instanceof EventType) {
        EventType et = (EventType) o;
        list.add(new SILEventTypeImpl(et.getId(), et.getName()));
      }
    }
    return list;
  }

  private MutableIssue getIssue(IssueEvent event) {

    Issue iss = event.getIssue();
    if (iss instanceof MutableIssue) {
      LOG.debug("Received instance of MutableIssue.");
      return (MutableIssue) iss;
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("Received issue instance of %s. Getting MutableIssue.",
            iss != null ? iss.getClass() : null));
      }
    }

    // A non-mutable issue is reloaded by its key through the issue manager; a null issue stays
    // null.
    return iss != null ? JiraManagers.getIssueManager().getIssueObject(iss.getKey()) : null;
  }

  private SILEventType getEventType(IssueEvent issueEvent) {

    EventTypeManager em = JiraManagers.getEventTypeManager();
    EventType eventType = em.getEventType(issueEvent.getEventTypeId());
    if (eventType == null) {
      return null;
    }

    return new SILEventTypeImpl(eventType.getId(), eventType.getName());
  }
}
