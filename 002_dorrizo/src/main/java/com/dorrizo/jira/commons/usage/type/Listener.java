/*
 * Read-only contract exposing an event name and a listener user, both strings.
 */
package com.dorrizo.jira.commons.usage.type;

public interface Listener
{
    String getEventName();
    
    String getListenerUser();
}
