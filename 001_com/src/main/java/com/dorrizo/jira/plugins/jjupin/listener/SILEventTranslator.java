/*
 * Converts a JIRA event into a SILEvent and lists the event types it can produce.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import java.util.Set;

public interface SILEventTranslator {

    SILEvent createEvent( Object jiraEvent );

    Set<SILEventType> getKnownSilEventTypes();

}
