package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.ListenerException;

public interface SilListenerController {

    boolean isEnabled();

    void enable() throws ListenerException;

    void disable() throws ListenerException;

    /**
     * The silent variants change only the listener itself. They never write the stored enabled
     * flag.
     */
    void enableSilent() throws ListenerException;

    void disableSilent() throws ListenerException;

    /**
     * Synchronize plugin configuration with actual listener enabled status. 
     * @throws ListenerException
     */
    void sync() throws ListenerException;
}
