/*
 * Describes a listener program for usage reporting by recording which event it reacts to and which
 * user it runs as. The constructor pulls the event service from the application context, converts
 * the script's event identifier into a readable event name, and copies the listener user. Equality
 * and hashing combine the base entry's state with those two values, so entries with the same
 * program, event and user are treated as duplicates in hash-based collections.
 */
package com.dorrizo.jira.plugins.jjupin.utils.entry;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.usage.type.Listener;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventService;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventType;
import com.dorrizo.jira.plugins.jjupin.utils.ApplicationContextProvider;

import java.util.Objects;

public class ListenerSilEntry extends SilEntry implements Listener {

    private String eventName;
    private String listenerUser;


    public ListenerSilEntry(ListenerSilScript script) {
        super(SilProgramType.SIL_LISTENER);
        // The service is fetched by bean name each time an entry is built, so the context must
        // already be available when this constructor runs.
        SILEventService eventService = ApplicationContextProvider.getBean("silEventService", SILEventService.class);
        // The trimmed value is only tested against null; when it passes, the stored user is the
        // original, untrimmed text.
        this.listenerUser = StringUtils.trim(script.getUser()) != null ? script.getUser() : null;
        SILEventType et = eventService.getSILEventType(script.getEvent());
        // An event identifier with no matching event type leaves the name null rather than
        // failing.
        this.eventName = et != null ? et.getName() : null;
    }

    public String getEventName() {
        return eventName;
    }

    public String getListenerUser() {
        return listenerUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals this one, which keeps
        // equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ListenerSilEntry that = (ListenerSilEntry) o;

        return Objects.equals(eventName, that.eventName) &&
                Objects.equals(listenerUser, that.listenerUser);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (eventName != null ? eventName.hashCode() : 0);
        result = 31 * result + (listenerUser != null ? listenerUser.hashCode() : 0);
        return result;
    }
}
