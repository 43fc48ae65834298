package com.dorrizo.jira.plugins.commons.gadget.services.ofbiz;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSecurityDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

/**
 * Class that manages entries to runnable script database relation
 * 
 */
public class RunGadgetSecurityOfbizImpl {

	/** Static instance of Log */
	private static final Log LOG = LogFactory
			.getLog(RunGadgetSecurityOfbizImpl.class);

	/**
	 * These strings are the entity and field names used by every query, key and conversion below,
	 * so renaming one changes which column is read, written or matched.
	 */
	private static final String KRUN_SECURITY_ENTITY = "KRSSecurity";
	private static final String KRUN_SECURITY_ID = "id";
	private static final String KRUN_SECURITY_SCRIPTID = "scriptid";
	private static final String KRUN_SECURITY_USER = "secuser";
	private static final String KRUN_SECURITY_GROUP = "secgroup";
	private static final String KRUN_SECURITY_PROJECT = "secproject";
	private static final String KRUN_SECURITY_ROLE = "secrole";

	/**
	 * Delegator used to connect to the OfBiz database
	 */
	private GenericDelegator delegator;

	/**
	 * Looks up the delegator
	 * @param delegatorName the delegator name, "default" if null
	 */
	public RunGadgetSecurityOfbizImpl(String delegatorName) {
		// If the lookup yields null, construction still succeeds and every later call fails in
		// getDelegator with OfbizDataException.
		delegator = GenericDelegator.getGenericDelegator(delegatorName != null ? delegatorName : "default");
	}

	/**
	 * Inserts a new row of DBSecurityDescriptor in the database
	 * @param rule entry to be inserted
	 * @return the inserted DBSecurityDescriptor (with a valid id)
	 */
	public DBSecurityDescriptor insert(DBSecurityDescriptor rule) {
		// Null input is only logged and returns null rather than throwing, so callers must check
		// the result.
		if (rule == null) {
			LOG.warn("Can not add null security rule.");
			return null;
		}
		// The id is taken from the sequence and set on the argument before the row is created, so
		// the argument keeps the new id even when create fails.
		try {
			// set the id
			rule.setId(delegator.getNextSeqId(KRUN_SECURITY_ENTITY));
			// convertit to OfBiz generic value
			GenericValue value = toGenericValue(rule);
			// insert the data
			value = getDelegator().create(value);
			// get the id
			DBSecurityDescriptor ret = fromGenericValue(value);
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Inserted security rule %s", ret));

			// The returned descriptor is rebuilt from the created value, not the argument.
			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not insert security rule %s",
					rule);
			LOG.error(msg, ex);
			// Every failure is logged and rethrown as OfbizDataException, which this method does
			// not declare, so callers get no checked exception.
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Updates a security rule entry
	 * @param rule entry to be updated (it must exist in the database)
	 */
	public void update(DBSecurityDescriptor rule) {
		if (rule == null) {
			LOG.warn("Can not update null security rule.");
			return;
		}
		try {
			GenericPK pk = getPk(rule.getId());
			GenericValue gv = getDelegator().findByPrimaryKey(pk);
			// When no row has this id, nothing is stored and no error is raised; the id itself is
			// never changed.
			if (gv != null) {
				// update the fields
				gv.set(KRUN_SECURITY_SCRIPTID, rule.getScriptId());
				gv.set(KRUN_SECURITY_USER, rule.getUser());
				gv.set(KRUN_SECURITY_GROUP, rule.getGroup());
				gv.set(KRUN_SECURITY_PROJECT, rule.getProject());
				gv.set(KRUN_SECURITY_ROLE, rule.getRole());
				getDelegator().store(gv);
			}
		} catch (Exception ex) {
			String msg = String.format(
					"Could not update security rule %s", rule);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Deletes a security rule by its id
	 * @param id the id of the entry to be deleted
	 */
	public void delete(long id) {
		try {
			// we use directly the OfBiz GenericPK object
			GenericPK pk = getPk(id);
			GenericValue gv = getDelegator().findByPrimaryKey(pk);
			// Deleting an id that is not present is a no-op.
			if (gv != null)
				getDelegator().removeValue(gv);
	} catch (Exception ex) {
			String msg = String.format(
					"Could not delete rule with id = %d", id);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Deletes all security rules of a script
	 * @param scriptid the scriptid of the entries to be deleted
	 */
	public void deleteByScriptId(long scriptid) {
		// When a script has no rules the loop does nothing.
		try {
			// we need to delete all security rules for this script
			// we first get those then, one by one delete them out
			Set<DBSecurityDescriptor> rules = getByScriptId(scriptid);
			// ok, now we are ready to delete them
			for (DBSecurityDescriptor rule : rules) {
				// The rebuilt value carries the rule's id, which is the primary key removeValue
				// needs.
				GenericValue value = toGenericValue(rule);
				getDelegator().removeValue(value);
			}
			} catch (Exception ex) {
				String msg = String.format(
						"Could not delete security rule with id = %d", scriptid);
				LOG.error(msg, ex);
				throw new OfbizDataException(msg, ex);
			}
	}
	
	/**
	 * Returns an entry for a particular id
	 * @param id the id of the entry
	 * @return the entry with that id, null if not found
	 */
	public DBSecurityDescriptor getById(long id) {
		try {
			GenericPK pk = getPk(id);
			GenericValue value = getDelegator().findByPrimaryKey(pk);
			// A missing id yields null, because fromGenericValue maps null to null.
			DBSecurityDescriptor ret = fromGenericValue(value);
			if (LOG.isDebugEnabled()) {
				String msg = String.format("Retrieved security rule %s", ret);
				LOG.info(msg);
			}
			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not retrieve security rule with id = %d", id);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Returns all entries in the database for a script
	 * @param scriptid the scriptid of the entries to be retrieved
	 * @return a set of rules for a script
	 */
	public Set<DBSecurityDescriptor> getByScriptId(long scriptid) {
		// create parameter map for quering database
		Map<String, Object> params = new HashMap<String, Object>();
		// The script id is stored as a Long, matching the cast in fromGenericValue.
		params.put(KRUN_SECURITY_SCRIPTID, scriptid);
		try {
			// query the database
			@SuppressWarnings("unchecked")
			List<GenericValue> temp = getDelegator().findByAnd(KRUN_SECURITY_ENTITY, params);
			// if nothing found, return empty set
			if (temp == null || temp.isEmpty())
				return new TreeSet<DBSecurityDescriptor>();
			// create the result set and return
			Set<DBSecurityDescriptor> ret = new TreeSet<DBSecurityDescriptor>();
			// Results go into a TreeSet, so DBSecurityDescriptor must be Comparable, and
			// descriptors that compare equal keep only one entry.
			for (GenericValue gv : temp)
				ret.add(fromGenericValue(gv));
			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not retrieve security rule with scriptid = %d", scriptid);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Returns all entries in the database
	 * @return a set of all entries
	 */
	@SuppressWarnings("unchecked")
	public Set<DBSecurityDescriptor> getAllScripts() {
		try {
			List<?> selList = getDelegator().findAll(KRUN_SECURITY_ENTITY);
			Set<DBSecurityDescriptor> ret = new TreeSet<DBSecurityDescriptor>();
			if (selList != null)
				for (Object o : selList)
					ret.add(fromGenericValue((GenericValue) o));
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
	 * Returns all entries in the database for a particular user 
	 * @param user the user for which entries needs to be retrieved
	 * @return the list of entries
	 */
	@SuppressWarnings("unchecked")
	public Set<DBSecurityDescriptor> getPersonalScripts(String user) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(KRUN_SECURITY_USER, user);
			List<?> selList = getDelegator().findByAnd(KRUN_SECURITY_ENTITY, map);
			Set<DBSecurityDescriptor> ret = new TreeSet<DBSecurityDescriptor>();
			if (selList != null)
				for (Object o : selList)
					ret.add(fromGenericValue((GenericValue) o));
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Retrieved public SIL scripts:  %d", ret.size()));

			return ret;
		} catch (Exception ex) {
			String msg = "Could not get public SILs";
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Returns all entries in the database for a particular group
	 * @param group the group for which entries needs to be retrieved
	 * @return the list of entries
	 */
	@SuppressWarnings("unchecked")
	public Set<DBSecurityDescriptor> getGroupScripts(String group) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(KRUN_SECURITY_GROUP, group);
			List<?> selList = getDelegator().findByAnd(KRUN_SECURITY_ENTITY, map);
			Set<DBSecurityDescriptor> ret = new TreeSet<DBSecurityDescriptor>();
			if (selList != null)
				for (Object o : selList)
					ret.add(fromGenericValue((GenericValue) o));
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Retrieved public SIL scripts:  %d", ret.size()));

			return ret;
		} catch (Exception ex) {
			String msg = "Could not get public SILs";
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Returns all entries in the database for a particular project
	 * @param project the project for which entries needs to be retrieved
	 * @return the list of entries
	 */
	@SuppressWarnings("unchecked")
	public Set<DBSecurityDescriptor> getProjectScripts(String project) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(KRUN_SECURITY_PROJECT, project);
			List<?> selList = getDelegator().findByAnd(KRUN_SECURITY_ENTITY, map);
			Set<DBSecurityDescriptor> ret = new TreeSet<DBSecurityDescriptor>();
			if (selList != null)
				for (Object o : selList)
					ret.add(fromGenericValue((GenericValue) o));
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Retrieved public SIL scripts:  %d", ret.size()));

			return ret;
		} catch (Exception ex) {
			String msg = "Could not get public SILs";
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Returns all entries in the database for a particular role
	 * @param projectRole the role for which entries needs to be retrieved
	 * @return the list of entries
	 */
	@SuppressWarnings("unchecked")
	public Set<DBSecurityDescriptor> getProjectRoleScripts(String projectRole) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(KRUN_SECURITY_ROLE, projectRole);
			List<?> selList = getDelegator().findByAnd(KRUN_SECURITY_ENTITY, map);
			Set<DBSecurityDescriptor> ret = new TreeSet<DBSecurityDescriptor>();
			if (selList != null)
				for (Object o : selList)
					ret.add(fromGenericValue((GenericValue) o));
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Retrieved public SIL scripts:  %d", ret.size()));

			return ret;
		} catch (Exception ex) {
			String msg = "Could not get public SILs";
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns all public entries in the database. A public entry is an entry
	 * for which all the security fields are empty.
	 * @return the list of public entries
	 */
	@SuppressWarnings("unchecked")
	public Set<DBSecurityDescriptor> getPublicScripts() {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			// All four security fields are ANDed, so a row counts as public only when user, group,
			// project and role are all empty; the script id is not part of the match.
			populateMap(map, "");
			List<?> selList = getDelegator().findByAnd(KRUN_SECURITY_ENTITY, map);
			// entries may also be stored with NULL fields, so query
			// those as well
			List<?> nullList;
			{
				// check with a NULL
				populateMap(map, null);
				// This always runs, so rows using "" and rows using NULL are both returned. The
				// second populateMap call overwrites the same four keys, so reusing the map is fine.
				nullList = getDelegator().findByAnd(KRUN_SECURITY_ENTITY, map);
			}
			Set<DBSecurityDescriptor> ret = new TreeSet<DBSecurityDescriptor>();
			if (selList != null)
				for (Object o : selList)
					ret.add(fromGenericValue((GenericValue) o));
			if (nullList != null)
				for (Object o : nullList)
					ret.add(fromGenericValue((GenericValue) o));
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Retrieved public SIL scripts:  %d", ret.size()));

			return ret;
		} catch (Exception ex) {
			String msg = "Could not get public SILs";
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}
	
	/**
	 * Auxiliary method that prepares a parameter map that will be used to query
	 * the database: it puts the given value in all the security fields
	 * @param map the map to be populated
	 * @param value the value for all the security fields
	 */
	private void populateMap(Map<String, Object> map, String value) {
		// No script id key is set, so the map matches rules of any script.
		map.put(KRUN_SECURITY_USER, value);
		map.put(KRUN_SECURITY_GROUP, value);
		map.put(KRUN_SECURITY_PROJECT, value);
		map.put(KRUN_SECURITY_ROLE, value);		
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
	 * Converts a DBSecurityDescriptor to a GenericValue to be inserted in the database
	 * @param r the DBSecurityDescriptor to be converted
	 * @return the corresponding GenericValue
	 */
	private GenericValue toGenericValue(DBSecurityDescriptor r) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The id must already be set; insert assigns it from the sequence before calling this
		// method.
		map.put(KRUN_SECURITY_ID,  r.getId());
		map.put(KRUN_SECURITY_SCRIPTID,  r.getScriptId());
		map.put(KRUN_SECURITY_USER,  r.getUser());
		map.put(KRUN_SECURITY_GROUP,  r.getGroup());
		map.put(KRUN_SECURITY_PROJECT,  r.getProject());
		map.put(KRUN_SECURITY_ROLE,  r.getRole());		
		
		// makeValue only builds the value in memory; nothing is written until create or store.
		return getDelegator().makeValue(KRUN_SECURITY_ENTITY, map);
	}

	/**
	 * Converts a GenericValue from the database to a DBSecurityDescriptor
	 * @param genval the GenericValue from database
	 * @return the corresponding DBSecurityDescriptor
	 */
	private DBSecurityDescriptor fromGenericValue(GenericValue genval) {
		if (genval == null)
			return null;
		// A NULL id or script id column fails here when the value is unboxed, and the callers wrap
		// that failure in OfbizDataException.
		long id = (Long) genval.get(KRUN_SECURITY_ID);
		long scriptid = (Long) genval.get(KRUN_SECURITY_SCRIPTID);
		String secuser = (String) genval.get(KRUN_SECURITY_USER);
		String secgroup = (String) genval.get(KRUN_SECURITY_GROUP);
		String secproject = (String) genval.get(KRUN_SECURITY_PROJECT);
		String secrole = (String) genval.get(KRUN_SECURITY_ROLE);
		return new DBSecurityDescriptor(id, scriptid, secuser, secgroup, secproject, secrole);
	}
	
	/**
	 * Creates a GenericPK object out of an id
	 * @param id the id to be converted
	 * @return the GenericPK with that id
	 */
	private GenericPK getPk(long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(KRUN_SECURITY_ID, id);
		// makePK only builds the key; no database access happens here.
		return getDelegator().makePK(KRUN_SECURITY_ENTITY, map);
	}

}
