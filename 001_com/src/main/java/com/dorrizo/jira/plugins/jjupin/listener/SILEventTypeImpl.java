package com.dorrizo.jira.plugins.jjupin.listener;

/**
 * An event type as the SIL Listener knows it: its id and its name. Types are equal by id.
 */
public class SILEventTypeImpl implements SILEventType {

    private final long id;
    private final String name;

    public SILEventTypeImpl(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SILEventType && ((SILEventType) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("SILEventType[id=%d, name=%s]", id, name);
    }
}
