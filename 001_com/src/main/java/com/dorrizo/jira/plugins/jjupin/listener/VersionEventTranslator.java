/*
 * Maps JIRA version events to SIL events by checking the event's runtime class against each
 * version event type in a fixed order. Each match yields a VersionSILEventImpl tagged with the
 * matching constant, except merges, which get a VersionMergedSILEvent carrying the merged version
 * id. The eight constants are also collected into the set that the service registers under their
 * ids.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.project.VersionArchiveEvent;
import com.atlassian.jira.event.project.VersionCreateEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.event.project.VersionMoveEvent;
import com.atlassian.jira.event.project.VersionReleaseEvent;
import com.atlassian.jira.event.project.VersionUnarchiveEvent;
import com.atlassian.jira.event.project.VersionUnreleaseEvent;

import java.util.LinkedHashSet;
import java.util.Set;

public class VersionEventTranslator implements SILEventTranslator {
    /**
     * The service stores types by id, so each id here must not clash with an id reported by
     * another registered translator, or one entry replaces the other.
     */
    public static final SILEventType VERSION_ARCHIVED = new SILEventTypeImpl( -100, "Version Archived" );
    public static final SILEventType VERSION_CREATED = new SILEventTypeImpl( -101, "Version Created" );
    public static final SILEventType VERSION_DELETED = new SILEventTypeImpl( -102, "Version Deleted" );
    public static final SILEventType VERSION_MERGED = new SILEventTypeImpl( -103, "Version Merged" );
    public static final SILEventType VERSION_MOVED = new SILEventTypeImpl( -104, "Version Moved" );
    public static final SILEventType VERSION_RELEASED = new SILEventTypeImpl( -105, "Version Released" );
    public static final SILEventType VERSION_UNARCHIVED = new SILEventTypeImpl( -106, "Version Unarchived" );
    public static final SILEventType VERSION_UNRELEASED = new SILEventTypeImpl( -107, "Version Unreleased" );
    
    /**
     * Insertion order is kept, so the service registers these types in the order listed below.
     */
    Set<SILEventType> knownTypes = new LinkedHashSet<SILEventType>();
    
    public VersionEventTranslator() {
        knownTypes.add( VERSION_ARCHIVED );
        knownTypes.add( VERSION_CREATED );
        knownTypes.add( VERSION_DELETED );
        knownTypes.add( VERSION_MERGED );
        knownTypes.add( VERSION_MOVED );
        knownTypes.add( VERSION_RELEASED );
        knownTypes.add( VERSION_UNARCHIVED );
        knownTypes.add( VERSION_UNRELEASED );
    }

    @Override
    public SILEvent createEvent( Object jiraEvent ) {
        if (jiraEvent == null) {
            return null;
        }

        // Checks run top to bottom, and the first matching type decides the event.
        if (jiraEvent instanceof VersionArchiveEvent) {
            return new VersionSILEventImpl( (VersionArchiveEvent) jiraEvent, VERSION_ARCHIVED );
        }

        if (jiraEvent instanceof VersionCreateEvent) {
            return new VersionSILEventImpl( (VersionCreateEvent) jiraEvent, VERSION_CREATED );
        }

        if (jiraEvent instanceof VersionDeleteEvent) {
            return new VersionSILEventImpl( (VersionDeleteEvent) jiraEvent, VERSION_DELETED );
        }

        if (jiraEvent instanceof VersionMergeEvent) {
            // The merged event sets its own type to VERSION_MERGED, so no type argument is passed.
            return new VersionMergedSILEvent( (VersionMergeEvent) jiraEvent );
        }

        if (jiraEvent instanceof VersionMoveEvent) {
            return new VersionSILEventImpl( (VersionMoveEvent) jiraEvent, VERSION_MOVED );
        }

        if (jiraEvent instanceof VersionReleaseEvent) {
            return new VersionSILEventImpl( (VersionReleaseEvent) jiraEvent, VERSION_RELEASED );
        }

        if (jiraEvent instanceof VersionUnarchiveEvent) {
            return new VersionSILEventImpl( (VersionUnarchiveEvent) jiraEvent, VERSION_UNARCHIVED );
        }

        if (jiraEvent instanceof VersionUnreleaseEvent) {
            return new VersionSILEventImpl( (VersionUnreleaseEvent) jiraEvent, VERSION_UNRELEASED );
        }

        // Null tells the service that this translator does not handle the event, so the service
        // moves on to the next translator.
        return null;
    }

    @Override
    public Set<SILEventType> getKnownSilEventTypes() {
        // Returns the field itself rather than a copy, so the service iterates this same set when
        // registering and unregistering.
        return knownTypes;
    }
}
