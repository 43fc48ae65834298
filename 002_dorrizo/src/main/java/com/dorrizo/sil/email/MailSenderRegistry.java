package com.dorrizo.sil.email;

import com.dorrizo.common.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A registry of mail sender which can be selected by key.
 */
public class MailSenderRegistry

{

    /**
     * Gets the singleton instance.
     * @return the single instance
     */
    public static MailSenderRegistry getInstance()
    {
        // Second check under the class lock, so concurrent first callers build only one registry.
        if ( instance == null )
        {
            synchronized ( MailSenderRegistry.class )
            {
                if ( instance == null )
                {
                    instance = new MailSenderRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Gets all available mail senders.
     * @return the mail senders.
     */
    public Collection<MailSender> getAllMailSenders()
    {
        // Returns a live view of the synchronized map; iterating it needs a lock on the map.
        return senders.values();
    }

    /**
     * Registers a sender in the registry.
     * @param ms the mail sender to register
     */
    public void registerSender( MailSender ms )
    {
        // A null sender is ignored.
        if ( ms == null )
        {
            return;
        }
        // A sender with an existing key replaces the earlier one; the last registration wins.
        if ( senders.containsKey( ms.getKey() ) && LOG.isDebugEnabled() )
        {
            LOG.debug( String.format( "Overwriting already registered mail sender %s", ms.getKey() ) );
        }
        senders.put( ms.getKey(), ms );
    }

    /**
     * Looks up a mail sender in the registry.
     * @param key the key of the mail sender
     * @return the registered mail sender or null if the key is blank or unknown
     */
    public MailSender getSender( String key )
    {
        // A null or blank key returns null so the caller falls back to its default. The lookup
        // uses the untrimmed key, so " smtp" does not find "smtp".
        if ( StringUtils.trim( key ) == null )
        {
            LOG.debug( "Provided sender key is null. Returning default sender." );
            return null;
        }
        MailSender ms = senders.get( key );
        if ( ms == null )
        {
            if ( LOG.isDebugEnabled() )
            {
                LOG.debug( String.format( "No such mail sender %s. Returning default sender.", key ) );
            }
            return null;
        }
        return ms;
    }

    
    /**
     * Singleton, use getInstance()
     */
    private MailSenderRegistry()
    {
    }

    /**
     * Synchronized so that registration and lookup from different threads can share the map.
     */
    private Map<String, MailSender> senders = Collections.synchronizedMap( new HashMap<String, MailSender>() );

    private static volatile MailSenderRegistry instance;

    private static final Log LOG = LogFactory.getLog( MailSenderRegistry.class );

}
