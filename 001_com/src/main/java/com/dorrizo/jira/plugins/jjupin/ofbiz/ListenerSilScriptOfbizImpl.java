package com.dorrizo.jira.plugins.jjupin.ofbiz;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

/**
 * This class is responsible for fulfilling
 * DB transactions related to the listener
 * SIL scripts.
 * 
 */
public class ListenerSilScriptOfbizImpl {
    /** The class logger. */
    private static final Log LOG = LogFactory.getLog(ListenerSilScriptOfbizImpl.class);
    
    /** The table name. */
    private static final String KLIS_ENTITY = "KListenerSils";
    
    /** The fields of this entity. */
    private static final String KLIS_ID = "id";
    /**
     * These names must match the columns of the KListenerSils entity. They are used both when
     * writing values and as findByAnd filters.
     */
    private static final String KLIS_USER = "luser";
    private static final String KLIS_PATH = "path";
    private static final String KLIS_EVENT = "event";

    /**
     * The Ofbiz generic delegator.
     */
    private GenericDelegator delegator;

    /**
     * Instantiates a new listener sil script ofbiz impl.
     * 
     * @param delegatorName
     *            the delegator name
     */
    public ListenerSilScriptOfbizImpl(final String delegatorName) {
        // A null delegator name falls back to "default".
        delegator = GenericDelegator.getGenericDelegator(delegatorName != null ? delegatorName : "default");
    }

    /**
     * Insert the sil script.
     * 
     * @param lscr
     *            the script to insert
     * @return the inserted script, or null if the given script is null.
     */
    public ListenerSilScript insert(final ListenerSilScript lscr) {
        // A null script is only warned about and gives null, without touching the database.
        if (lscr == null) {
            LOG.warn("Can not add null script.");
            return null;
        }
        try {
            // Any id already set on lscr is replaced by the next value of the entity sequence
            // before the row is built.
            lscr.setId(delegator.getNextSeqId(KLIS_ENTITY));
            GenericValue value = toGenericValue(lscr);

            value = getDelegator().create(value);
            
            // The returned script is rebuilt from the stored value, not taken from the argument.
            final ListenerSilScript ret = fromGenericValue(value);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Inserted script %s", ret));
            }
            return ret;
        } catch (final Exception ex) {
            final String msg = String.format("Could not insert script %s", lscr);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);

        }
    }

    /**
     * Update the SIL script.
     * 
     * @param lscr the SIL script to update
     */
    public void update(final ListenerSilScript lscr) {
        if (lscr == null) {
            LOG.warn("Can not update null script.");
            return;
        }
        try {
            // The id only selects the row; path, user and event are overwritten. When no row has
            // that id, nothing is written and no error is raised.
            final GenericPK pk = getPk(lscr.getId());
            final GenericValue gv = getDelegator().findByPrimaryKey(pk);
            if (gv != null) {
                gv.set(KLIS_PATH, lscr.getPath());
                gv.set(KLIS_USER, lscr.getUser());
                gv.set(KLIS_EVENT, lscr.getEvent());
                getDelegator().store(gv);
            }
        } catch (final Exception ex) {
            final String msg = String.format("Could not update script %s", lscr);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Delete the SIL script by ID.
     * 
     * @param id
     *            the id of the script to delete
     */
    public void delete(final long id) {
        // Deleting an id that has no row does nothing.
        try {
            final GenericPK pk = getPk(id);
            final GenericValue gv = getDelegator().findByPrimaryKey(pk);
            if (gv != null) {
                getDelegator().removeValue(gv);
            }
        } catch (final Exception ex) {
            final String msg = String.format("Could not delete script with id = %d", id);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Retrieve the SIL script by ID.
     * 
     * @param id
     *            the id
     * @return the by id
     */
    public ListenerSilScript getById(final long id) {
        try {
            final GenericPK pk = getPk(id);
            // When no row matches, fromGenericValue turns the null into a null result.
            final GenericValue value = getDelegator().findByPrimaryKey(pk);
            final ListenerSilScript ret = fromGenericValue(value);
            if (LOG.isDebugEnabled()) {
                final String msg = String.format("Retrieved sil script %s", ret);
                LOG.info(msg);
            }
            return ret;
        } catch (final Exception ex) {
            final String msg = String.format("Could not retrieve sil script with id = %d", id);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);

        }

    }

    /**
     * Retrieve the SIL scripts by path.
     * 
     * @param path
     *            the path
     * @return the sil scripts that use the same path.
     */
    public Set<ListenerSilScript> getByPath(final String path) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put(KLIS_PATH, path);
        try {

            // Matches the path exactly. Only GenericEntityException is wrapped here; other runtime
            // exceptions pass through unchanged.
            final List<GenericValue> temp = getDelegator().findByAnd(KLIS_ENTITY, params);
            // A null or empty lookup result gives a new empty set, never null.
            if (temp == null || temp.isEmpty()) {
                return new TreeSet<ListenerSilScript>();
            }
            // A TreeSet orders entries by ListenerSilScript's natural order, so the class must be
            // Comparable. Two scripts that compare as equal keep only one entry.
            final Set<ListenerSilScript> result = new TreeSet<ListenerSilScript>();
            for (final GenericValue gv : temp) {
                result.add(fromGenericValue(gv));
            }
            return result;

        } catch (final GenericEntityException ex) {
            final String msg = String.format("Could not retrieve sil script with path = %s", path);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Retrieve the SIL scripts by the event id.
     * 
     * @param event
     *            the id of the event
     * @return the sil scripts registered for the event.
     */
    public List<ListenerSilScript> getByEvent(final long event) {
        try {
            final Map<String, Object> map = new HashMap<String, Object>();
            // The long is boxed to Long to match the event column.
            map.put(KLIS_EVENT, event);
            final List<GenericValue> values = getDelegator().findByAnd(KLIS_ENTITY, map);
            final List<ListenerSilScript> ret = new ArrayList<ListenerSilScript> ();
            for (final GenericValue gv : values) {
                ret.add(fromGenericValue(gv));
            }

            if (LOG.isDebugEnabled()) {
                final String msg = String.format("Retrieved sil script %s", ret);
                LOG.info(msg);
            }
            return ret;
        } catch (final Exception ex) {
            final String msg = String.format("Could not retrieve sil script for event = %d", event);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Retrieve all SIL scripts
     * 
     * @return the sil scripts
     */
    public Set<ListenerSilScript> getAllScripts() {
        try {
            // A null result from findAll is treated as no rows.
            final List<?> selList = getDelegator().findAll(KLIS_ENTITY);
            final Set<ListenerSilScript> ret = new TreeSet<ListenerSilScript>();
            if (selList != null) {
                for (final Object o : selList) {
                    ret.add(fromGenericValue((GenericValue) o));
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Retrieved all SIL scripts:  %d", ret.size()));
            }
            return ret;
        } catch (final Exception ex) {
            final String msg = "Could not get all SILs";
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * @return the delegator
     */
    private GenericDelegator getDelegator() {
        // Every database access that goes through here fails with OfbizDataException when no
        // delegator was obtained.
        if (delegator == null) {
            final String msg = "Cannot contact the database. Delegator is null ?!?";
            LOG.error(msg);
            throw new OfbizDataException(msg);
        }
        return delegator;
    }

    /**
     * Transforms a listener SIL script to its respective GenericValue representation.
     * 
     * @param l the script to transform
     * @return the transformed Generic Value
     */
    private GenericValue toGenericValue(final ListenerSilScript l) {
        final Map<String, Object> map = new HashMap<String, Object>();
        // All four columns are written, so the id must already be set.
        map.put(KLIS_ID, l.getId());
        map.put(KLIS_PATH, l.getPath());
        map.put(KLIS_USER, l.getUser());
        map.put(KLIS_EVENT, l.getEvent());

        return getDelegator().makeValue(KLIS_ENTITY, map);
    }

    /**
     * Creates a {@link ListenerSilScript} from a {@link GenericValue}
     * 
     * @param genval
     *            the Generic Value to transform
     * @return the transformed object.
     */
    private ListenerSilScript fromGenericValue(final GenericValue genval) {
        if (genval == null) {
            return null;
        }
        // These casts unbox, so a null id or event column throws NullPointerException. The columns
        // must hold Long values.
        final long id = (Long) genval.get(KLIS_ID);
        final String path = (String) genval.get(KLIS_PATH);
        final String user = (String) genval.get(KLIS_USER);
        final long event = (Long) genval.get(KLIS_EVENT);
        // The constructor takes id, user, path, event, which is not the order the columns are read
        // in.
        return new ListenerSilScript(id, user, path, event);
    }

    /**
     * Retrieves the PK of the entity.
     * 
     * @param id
     *            the id which will be the PK
     * @return the PK
     */
    private GenericPK getPk(final long id) {
        // The primary key is the id column alone.
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put(KLIS_ID, id);
        return getDelegator().makePK(KLIS_ENTITY, map);
    }
}
