package com.dorrizo.jira.plugins.jjupin.ofbiz;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

/**
 * The Class LiveFieldConfigOfbizImpl is responsible for storing things in the DB
 * via the ofbiz API.
 * 
 */
public class LiveFieldConfigOfbizImpl {
    /** The class logger. */
    private static final Log LOG = LogFactory.getLog(LiveFieldConfigOfbizImpl.class);

    /** The table name. */
    private static final String LFCONFIG_ENTITY = "jjlf_config";

    /** The values of this entity. */
    private static final String LFCONFIG_ID = "id";
    /**
     * These names must match the columns of the jjlf_config entity. They are used both when
     * writing and as filters.
     */
    private static final String LFCONFIG_NAME = "name";
    private static final String LFCONFIG_DESCRIPTION = "description";
    private static final String LFCONFIG_SILPATH = "silScriptPath";

    /**
     * The Ofbiz generic delegator.
     */
    private GenericDelegator delegator;

    /**
     * Instantiates a new LiveField configuration ofbiz impl.
     * 
     * @param delegatorName
     *            the delegator name
     */
    public LiveFieldConfigOfbizImpl(final String delegatorName) {
        // A null delegator name falls back to "default".
        delegator = GenericDelegator.getGenericDelegator(delegatorName != null ? delegatorName : "default");
    }

    /**
     * Insert a new LiveField configuration.
     * 
     * @param name
     *            the configuration name
     * @param description
     *            the configuration description
     * @param silScriptPath
     *            the path of the SIL script
     * @return the inserted configuration.
     */
    public LiveFieldsConfiguration insert(final String name, final String description, final String silScriptPath) {
        try {
            // The id comes from the entity sequence before the configuration object is built.
            final long id = delegator.getNextSeqId(LFCONFIG_ENTITY);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Id %s", id));
            }
            // The constructor order is id, name, description, script path.
            final LiveFieldsConfiguration config = new LiveFieldsConfiguration(id, name, description, silScriptPath);
            GenericValue value = toGenericValue(config);

            value = getDelegator().create(value);

            // The returned configuration is rebuilt from the stored value.
            final LiveFieldsConfiguration ret = fromGenericValue(value);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Inserted configuration %s", ret));
            }
            return ret;
        } catch (final Exception ex) {
            // Any failure is wrapped in OfbizDataException, and the message names only the
            // configuration name.
            final String msg = String.format("Could not insert configuration %s", name);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);

        }
    }

    /**
     * Update a LiveField configuration.
     * 
     * @param config
     *            the new LiveField configuration
     */
    public void update(final LiveFieldsConfiguration config) {
        // A null configuration is only warned about; the database is not touched.
        if (config == null) {
            LOG.warn("Can't update null configuration.");
            return;
        }
        try {
            // The id only selects the row; name, description and script path are overwritten. When
            // no row has that id, the call does nothing.
            final GenericPK pk = getPk(config.getId());
            final GenericValue gv = getDelegator().findByPrimaryKey(pk);
            if (gv != null) {
                gv.set(LFCONFIG_NAME, config.getName());
                gv.set(LFCONFIG_DESCRIPTION, config.getDescription());
                gv.set(LFCONFIG_SILPATH, config.getSilScriptPath());
                getDelegator().store(gv);
            }
        } catch (final Exception ex) {
            final String msg = String.format("Could not update configuration %s", config);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Delete the LiveField configuration by ID.
     * 
     * @param id
     *            the id of the config to delete
     */
    public void delete(final long id) {
        try {
            final GenericPK pk = getPk(id);
            // Deleting an id that has no row does nothing.
            final GenericValue gv = getDelegator().findByPrimaryKey(pk);
            if (gv != null) {
                getDelegator().removeValue(gv);
            }
        } catch (final Exception ex) {
            final String msg = String.format("Could not delete configuration with id = %d", id);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Retrieve the LiveField configuration by ID.
     * 
     * @param id
     *            the id
     * @return the desired configuration.
     */
    public LiveFieldsConfiguration getById(final long id) {
        try {
            final GenericPK pk = getPk(id);
            // When no row matches, the result is null rather than an exception.
            final GenericValue value = getDelegator().findByPrimaryKey(pk);
            final LiveFieldsConfiguration ret = fromGenericValue(value);
            if (LOG.isDebugEnabled()) {
                final String msg = String.format("Retrieved configuration %s", ret);
                LOG.info(msg);
            }
            return ret;
        } catch (final Exception ex) {
            final String msg = String.format("Could not retrieve configuration with id = %d", id);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);

        }

    }

    /**
     * Retrieves the LiveField configuration by path.
     * 
     * @param path
     *            the path
     * @return the configuration
     */
    public Set<LiveFieldsConfiguration> getByPath(final String path) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put(LFCONFIG_SILPATH, path);
        try {

            // Matches the script path exactly. Only GenericEntityException is wrapped, so a cast
            // or unboxing error in fromGenericValue passes through unwrapped.
            final List<GenericValue> temp = getDelegator().findByAnd(LFCONFIG_ENTITY, params);
            if (temp == null || temp.isEmpty()) {
                // Unlike the listener scripts, this is a HashSet, so it has no order. Duplicates
                // are judged by LiveFieldsConfiguration's equals and hashCode.
                return new HashSet<LiveFieldsConfiguration>();
            }
            // Several configurations can share one script path, so all matches are returned.
            final Set<LiveFieldsConfiguration> result = new HashSet<LiveFieldsConfiguration>();
            for (final GenericValue gv : temp) {
                result.add(fromGenericValue(gv));
            }
            return result;

        } catch (final GenericEntityException ex) {
            final String msg = String.format("Could not retrieve configuration with path = %s", path);
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Retrieves all LiveField configurations.
     * 
     * @return the list of configurations
     */
    public List<LiveFieldsConfiguration> getAllConfigurations() {
        try {
            // The list keeps whatever order findAll returns and is not sorted.
            final List<GenericValue> values = getDelegator().findAll(LFCONFIG_ENTITY);
            final List<LiveFieldsConfiguration> ret = new ArrayList<LiveFieldsConfiguration>();
            for (final GenericValue gv : values) {
                ret.add(fromGenericValue(gv));
            }

            if (LOG.isDebugEnabled()) {
                final String msg = String.format("Retrieved list of configurations %s", ret);
                LOG.info(msg);
            }
            return ret;
        } catch (final Exception ex) {
            // Any failure, including one while converting rows, is wrapped in OfbizDataException.
            final String msg = String.format("Could not retrieve live field configurations");
            LOG.error(msg, ex);
            throw new OfbizDataException(msg, ex);
        }
    }

    /**
     * Gets the delegator.
     * 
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
     * Transforms a LiveField configuration to a Generic Value.
     * 
     * @param config
     *            the LiveField configuration to transform
     * @return the Generic Value representation of the LiveField configuration
     */
    private GenericValue toGenericValue(final LiveFieldsConfiguration config) {
        final Map<String, Object> map = new HashMap<String, Object>();
        // All four columns are written, so the id must already be set.
        map.put(LFCONFIG_ID, config.getId());
        map.put(LFCONFIG_NAME, config.getName());
        map.put(LFCONFIG_DESCRIPTION, config.getDescription());
        map.put(LFCONFIG_SILPATH, config.getSilScriptPath());

        return getDelegator().makeValue(LFCONFIG_ENTITY, map);
    }

    /**
     * Create a LiveField configuration from a Generic Value.
     * 
     * @param genval
     *            the Generic Value to transform
     * @return the LiveField Configuration
     */
    private LiveFieldsConfiguration fromGenericValue(final GenericValue genval) {

        if (genval == null) {
            return null;
        }
        // This cast unboxes, so a null id column throws NullPointerException.
        final long id = (Long) genval.get(LFCONFIG_ID);
        final String name = (String) genval.get(LFCONFIG_NAME);
        final String description = (String) genval.get(LFCONFIG_DESCRIPTION);
        final String silScriptPath = (String) genval.get(LFCONFIG_SILPATH);

        return new LiveFieldsConfiguration(id, name, description, silScriptPath);
    }

    /**
     * Retrieves the PK of the entity.
     * 
     * @param id
     *            the id which will be the PK
     * @return the PK
     */
    private GenericPK getPk(final long id) {
        final Map<String, Object> map = new HashMap<String, Object>();
        // The primary key is the id column alone.
        map.put(LFCONFIG_ID, id);
        return getDelegator().makePK(LFCONFIG_ENTITY, map);
    }
}
