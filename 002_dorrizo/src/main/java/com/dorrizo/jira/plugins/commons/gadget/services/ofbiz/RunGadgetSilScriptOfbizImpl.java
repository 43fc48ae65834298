package com.dorrizo.jira.plugins.commons.gadget.services.ofbiz;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSecurityDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;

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
 * Class that manages the runnable SIL script entries in the database
 */
public class RunGadgetSilScriptOfbizImpl {

	/** Static instance of Log */
	private static final Log LOG = LogFactory
			.getLog(RunGadgetSilScriptOfbizImpl.class);

	/**
	 * Name of the DB entity
	 */
	private static final String KRUN_ENTITY = "KRunnableSils";
	/**
	 * The entity field that specifies the id
	 */
	private static final String KRUN_ID = "id";
	/**
	 * The entity field that specifies the plugin
	 */
	private static final String KRUN_PLUGIN = "plugin";
	/**
	 * The entity field that specifies the user
	 */
	private static final String KRUN_USER = "alloweduser";
	/**
	 * The entity field that specifies the group
	 */
	private static final String KRUN_GROUP = "allowedgroup";
	/**
	 * The entity field that specifies the name
	 */
	private static final String KRUN_NAME = "name";
	/**
	 * The entity field that specifies the description
	 */
	private static final String KRUN_DESC = "description";
	/**
	 * The entity field that specifies the exec script path
	 */
	private static final String KRUN_EXEC_SCRIPT_PATH = "path";
	/**
	 * The entity field that specifies the param script path
	 */
	private static final String KRUN_PARAMS_SCRIPT_PATH = "parampath";

	/**
	 * Delegator used to connect to the OfBiz database
	 */
	private GenericDelegator delegator;
	
	/**
	 * Manages the security rules of the scripts (same delegator as the scripts)
	 */
	private RunGadgetSecurityOfbizImpl rgsec;
	
	/**
	 * Looks up the delegator
	 * @param delegatorName the delegator name, "default" if null
	 */
	public RunGadgetSilScriptOfbizImpl(String delegatorName) {
		this.delegator = GenericDelegator.getGenericDelegator(delegatorName != null ? delegatorName : "default");
		this.rgsec = new RunGadgetSecurityOfbizImpl(delegatorName);
	}

	/**
	 * Retrieves all scripts, including their old user and group fields
	 * @return all scripts in the database
	 */
	@SuppressWarnings("unchecked")
	public Set<DBSilDescriptor> getOldScripts() {
		try {
			List<?> selList = getDelegator().findAll(KRUN_ENTITY);
			Set<DBSilDescriptor> ret = new TreeSet<DBSilDescriptor>();
			if (selList != null)
				for (Object o : selList) {
					ret.add(fromGenericValue((GenericValue) o));
				}
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Retrieved all SIL scripts:  %d", ret.size()));

			return ret;
		} catch (Exception ex) {
			String msg = "Could not get all SILs";
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Inserts a new row of DBSilDescriptor in the database
	 * @param rscr entry to be inserted
	 * @return the inserted DBSilDescriptor (with a valid id)
	 */
	public DBSilDescriptor insert(DBSilDescriptor rscr) {
		if (rscr == null) {
			LOG.warn("Can not add null script.");
			return null;
		}
		try {
			// set the id
			rscr.setId(delegator.getNextSeqId(KRUN_ENTITY));
			// convertit to OfBiz generic value
			GenericValue value = toGenericValue(rscr);
			// insert the data
			value = getDelegator().create(value);
			// get the id
			DBSilDescriptor ret = fromGenericValue(value);
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Inserted script %s", ret));
			// insert the corresponding security rule
			DBSecurityDescriptor dbsec = 
					new DBSecurityDescriptor(0L, rscr.getId(), "", "", "", "");
			// Each new script gets a rule with all four security fields empty, which
			// getPublicScripts treats as public. The 0L id is replaced by rgsec.insert from the
			// sequence. If this insert fails, the script row created above stays in place.
			rgsec.insert(dbsec);
			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not insert script %s",
					rscr);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Updates the a runnable script entry
	 * @param rscr entry to be updated (it must exist in the database)
	 */
	public void update(DBSilDescriptor rscr) {
		if (rscr == null) {
			LOG.warn("Can not update null script.");
			return;
		}
		try {
			GenericPK pk = getPk(rscr.getId());
			GenericValue gv = getDelegator().findByPrimaryKey(pk);
			if (gv != null) {
				// update the fields
				gv.set(KRUN_NAME, rscr.getName());
				gv.set(KRUN_DESC, rscr.getDescription());
				gv.set(KRUN_EXEC_SCRIPT_PATH, rscr.getExecScriptPath());
				gv.set(KRUN_PARAMS_SCRIPT_PATH, rscr.getParamsScriptPath());
				// the plugin is only changed when it is missing
				if (rscr.getPlugin() == null)
					gv.set(KRUN_PLUGIN, "");
				// clean user and group entries
				gv.set(KRUN_USER, "");
				// User and group are blanked on every update, so afterwards only the security
				// rules carry them.
				gv.set(KRUN_GROUP, "");
				getDelegator().store(gv);
			}
		} catch (Exception ex) {
			String msg = String.format(
					"Could not update script %s", rscr);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Inserts a security rule built from the old user and group of the script
	 * @param rscr old rule that holds the script security rule to be updated
	 */
	public void updateOldRules(DBSilDescriptor rscr) {
		if (rscr == null) {
			LOG.warn("Can not update null script.");
			return;
		}
		try {
			GenericPK pk = getPk(rscr.getId());
			GenericValue gv = getDelegator().findByPrimaryKey(pk);
			if (gv != null) {
				// get old rule data
				String user = rscr.getUser();
				String group = rscr.getGroup();
				// insert the corresponding security rule
				DBSecurityDescriptor dbsec = 
						new DBSecurityDescriptor(0L, rscr.getId(), user, group, "", "");
				rgsec.insert(dbsec);
			}
		} catch (Exception ex) {
			String msg = String.format(
					"Could not update script %s", rscr);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Deletes a SilDescriptor by its id
	 * @param id the id of the entry to be deleted
	 */
	public void delete(long id) {
		try {
			// we use directly the OfBiz GenericPK object
			GenericPK pk = getPk(id);
			GenericValue gv = getDelegator().findByPrimaryKey(pk);
			if (gv != null)
				getDelegator().removeValue(gv);
			// we now clean up any rule found for this id, if any
			rgsec.deleteByScriptId(id);
	} catch (Exception ex) {
			String msg = String.format(
					"Could not delete script with id = %d", id);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns an entry for a particular id
	 * @param id the id of the entry
	 * @return the entry with that id, null if not found
	 */
	public DBSilDescriptor getById(long id) {
		try {
			GenericPK pk = getPk(id);
			GenericValue value = getDelegator().findByPrimaryKey(pk);
			// A missing id yields null.
			DBSilDescriptor ret = fromGenericValue(value);
			if (LOG.isDebugEnabled()) {
				String msg = String.format("Retrieved sil script %s", ret);
				LOG.info(msg);
			}
			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not retrieve sil script with id = %d",
					id);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns all entries in the database whose exec script path
	 * is equals to that
	 * @param path the path for which the entry is needed
	 * @return a list with those entries, can be empty, never returns null
	 */
	public Set<DBSilDescriptor> getByExecPath(String path) {
		// create parameter map for quering database
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KRUN_EXEC_SCRIPT_PATH, path);
		try {
			// query the database
			@SuppressWarnings("unchecked")
			List<GenericValue> temp = getDelegator().findByAnd(KRUN_ENTITY, params);
			// if nothing found, return empty set
			if (temp == null || temp.isEmpty())
				return new TreeSet<DBSilDescriptor>();
			// create the result set and return
			Set<DBSilDescriptor> result = new TreeSet<DBSilDescriptor>();
			for (GenericValue gv : temp)
				result.add(fromGenericValue(gv));
			return result;
		} catch (GenericEntityException ex) {
			String msg = String.format("Could not retrieve exec sil script with path = %s", path);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Returns all entries in the database whose config script path
	 * is equals to that
	 * @param path the path for which the entry is needed
	 * @return a list with those entries, can be empty, never returns null
	 */
	public Set<DBSilDescriptor> getByConfigPath(String path) {
		// create parameter map for quering database
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KRUN_PARAMS_SCRIPT_PATH, path);
		try {
			// query the database
			@SuppressWarnings("unchecked")
			List<GenericValue> temp = getDelegator().findByAnd(KRUN_ENTITY, params);
			// if nothing found, return empty set
			if (temp == null || temp.isEmpty())
				return new TreeSet<DBSilDescriptor>();
			// create the result set and return
			Set<DBSilDescriptor> result = new TreeSet<DBSilDescriptor>();
			for (GenericValue gv : temp)
				result.add(fromGenericValue(gv));
			return result;
		} catch (GenericEntityException ex) {
			String msg = String.format("Could not retrieve config sil script with path = %s", path);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns the delegator. 
	 * Ensures that delegator != null before return
	 * @return the delegator
	 * @throws OfbizDataException if delegator is null
	 */
	private GenericDelegator getDelegator() {
		if (delegator == null) {
			String msg = "Cannot contact the database. Delegator is null ?!?";
			LOG.error(msg);
			throw new OfbizDataException(msg);
		}
		return delegator;
	}

	/**
	 * Converts a DBSilDescriptor to a GenericValue to be inserted in the database
	 * @param r the DBSilDescriptor to be converted
	 * @return the corresponding GenericValue
	 */
	private GenericValue toGenericValue(DBSilDescriptor r) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(KRUN_ID,  r.getId());
		map.put(KRUN_PLUGIN,  r.getPlugin());
		map.put(KRUN_NAME,  r.getName());
		map.put(KRUN_DESC,  r.getDescription());
		map.put(KRUN_EXEC_SCRIPT_PATH,  r.getExecScriptPath());
		map.put(KRUN_PARAMS_SCRIPT_PATH,  r.getParamsScriptPath());
		map.put(KRUN_USER,  r.getUser());
		map.put(KRUN_GROUP,  r.getGroup());
		return getDelegator().makeValue(KRUN_ENTITY, map);
	}

	/**
	 * Converts a GenericValue from the database to a DBSilDescriptor
	 * @param genval the GenericValue from database
	 * @return the corresponding DBSilDescriptor
	 */
	private DBSilDescriptor fromGenericValue(GenericValue genval) {
		if (genval == null)
			return null;
		
		// A NULL id column throws here when the value is unboxed.
		long id = (Long) genval.get(KRUN_ID);
		String plugin = (String) genval.get(KRUN_PLUGIN);
		String name = (String) genval.get(KRUN_NAME);
		String description = (String) genval.get(KRUN_DESC);
		String exec_script_path = (String) genval.get(KRUN_EXEC_SCRIPT_PATH);
		String params_script_path = (String) genval.get(KRUN_PARAMS_SCRIPT_PATH);
		String user = (String) genval.get(KRUN_USER);
		String group = (String) genval.get(KRUN_GROUP);

		// The constructor takes user and group before name, which is not the order of the fields
		// above.
		return new DBSilDescriptor(id, plugin, user, group, name, description, 
				exec_script_path, params_script_path);
	}

	/**
	 * Creates a GenericPK object out of an id
	 * @param id the id to be converted
	 * @return the GenericPK with that id
	 */
	private GenericPK getPk(long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(KRUN_ID, id);
		return getDelegator().makePK(KRUN_ENTITY, map);
	}
}
