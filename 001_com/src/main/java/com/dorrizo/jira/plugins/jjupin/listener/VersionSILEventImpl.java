/*
 * Version SIL event whose type is whatever the caller passes in; VersionEventTranslator supplies
 * the constant matching the JIRA event's class, and toString includes it.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.project.AbstractVersionEvent;

public class VersionSILEventImpl extends AbstractVersionSILEvent {
    
    private SILEventType type;

    public VersionSILEventImpl( AbstractVersionEvent evt, SILEventType type ) {
        super( evt );
        this.type = type;
    }

    @Override
    public SILEventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "VersionSILEventImpl{" + super.toString() + " type=" + type + '}';
    }
}
