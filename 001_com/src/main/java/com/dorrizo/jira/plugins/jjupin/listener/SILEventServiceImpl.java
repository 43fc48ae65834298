/*
 * Turns a raw JIRA event object into a SILEvent by asking the registered translators in turn. It
 * also keeps an id-keyed registry of every SILEventType those translators report. Registering a
 * translator adds its types to the registry and puts it at the front of the list, so later
 * registrations are asked first; unregistering removes both. Both collections are synchronized
 * wrappers, and the register and unregister methods also synchronize on the service.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILEventServiceImpl implements SILEventService {
    private static final Log LOG = LogFactory.getLog( SILEventServiceImpl.class );

    List<SILEventTranslator> translators = Collections.synchronizedList( new LinkedList<SILEventTranslator>() );
    private final Map<Long,SILEventType> eventTypes = Collections.synchronizedMap( new LinkedHashMap<Long,SILEventType>() );

    /**
     * Each registration inserts at the front, so lookups try ProjectEventTranslator, then
     * VersionEventTranslator, then IssueEventTranslator.
     */
    public SILEventServiceImpl() {
        registerEventTranslator( new IssueEventTranslator() );
        registerEventTranslator( new VersionEventTranslator() );
        registerEventTranslator( new ProjectEventTranslator() );
    }

    @Override
    public SILEvent getSILEvent( Object jiraEvent ) {
        if ( jiraEvent == null ) {
            if ( LOG.isDebugEnabled() ) {
                LOG.debug( "Cannot create SILEvent from null JIRA event" );
            }
            return null;
        }

        SILEvent event = null;

        // Iterates a snapshot copy, so a concurrent register or unregister cannot disturb the
        // loop; the first non-null event wins, and null from a translator means it does not handle
        // this event.
        for ( SILEventTranslator translator : new ArrayList<SILEventTranslator>( translators ) ) {
            event = translator.createEvent( jiraEvent );
            if ( event != null ) {
                return event;
            }
        }

        if ( LOG.isDebugEnabled() ) {
            LOG.debug( String.format("Cannot find a suitable SIL event translator for event %s", jiraEvent)  );
        }

        return null;
    }

    @Override
    public SILEventType getSILEventType( long eventId ) {
        return eventTypes.get( eventId );
    }

    @Override
    public Collection<SILEventType> getAllSilEventTypes() {
        // Returns the map's live view, so later changes show through; an id registered again keeps
        // its original position but holds the newer type.
        return eventTypes.values();
    }

    @Override
    public synchronized void registerEventTranslator( SILEventTranslator translator ) {
        if ( translator == null ) {
            return;
        }

        for ( SILEventType eventType : translator.getKnownSilEventTypes() ) {
            // A type whose id is already present replaces the earlier entry.
            eventTypes.put( eventType.getId(), eventType );
        }

        translators.add( 0, translator );

    }

    @Override
    public synchronized void unregisterEventTranslator( SILEventTranslator translator ) {
        if ( translator == null ) {
            return;
        }

        for ( SILEventType eventType : translator.getKnownSilEventTypes() ) {
            // Removes whatever entry sits under each id, even if another translator registered
            // that id later.
            eventTypes.remove( eventType.getId() );
        }

        translators.remove( translator );
    }

}
