package com.dorrizo.jira.plugins.jjupin.listener;

/**
 * A SIL script run by the SIL Listener on one event type, as the user given (or the event's user when
 * none is given). Scripts are ordered and equal by id.
 */
public class ListenerSilScript implements Comparable<ListenerSilScript> {

    private long id;
    private String user;
    private String path;
    private long event;

    public ListenerSilScript(long id, String user, String path, long event) {
        this.id = id;
        this.user = user;
        this.path = path;
        this.event = event;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getEvent() {
        return event;
    }

    public void setEvent(long event) {
        this.event = event;
    }

    @Override
    public int compareTo(ListenerSilScript o) {
        return Long.compare(id, o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListenerSilScript && ((ListenerSilScript) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("ListenerSilScript[id=%d, user=%s, path=%s, event=%d]", id, user, path, event);
    }
}
