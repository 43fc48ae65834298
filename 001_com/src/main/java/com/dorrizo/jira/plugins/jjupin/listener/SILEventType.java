package com.dorrizo.jira.plugins.jjupin.listener;

/**
 * An immutable status class. There is not way of changing the name or id of the event.
 */
public interface SILEventType {

    /**
     * This is the service's registry key and must not collide with ids from other translators.
     */
    long getId();

    String getName();
}
