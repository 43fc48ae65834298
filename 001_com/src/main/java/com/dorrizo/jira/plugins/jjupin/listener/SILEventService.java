package com.dorrizo.jira.plugins.jjupin.listener;

import java.util.Collection;

/**
 * Translates JIRA events into SIL events through registered translators.
 */
public interface SILEventService {
	/**
	 * Converts the {@code jiraEvent} parameter into a corresponding
	 * {@code SILEvent} or returns {@code null} when translation fails.
	 * <p>
	 * Implementation should return {@code null} whenever the resulting event will
	 * not be of interest to the JJupin listener.
	 * 
	 * @param jiraEvent
	 *            JIRA event
	 * 
	 * @return corresponding {@code SILEvent} instance or {@code null}
	 */
	<T> SILEvent getSILEvent(T jiraEvent);

    /**
     * Looks a type up by the same id that listener scripts are stored against.
     */
    SILEventType getSILEventType(long silEventTypeId);

    Collection<SILEventType> getAllSilEventTypes();

    /**
     * Registered translators take part in getSILEvent and in the list of known types.
     */
    void registerEventTranslator(SILEventTranslator silEventTranslator);

    void unregisterEventTranslator(SILEventTranslator silEventTranslator);
}
