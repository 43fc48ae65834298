/*
 * Stores and reads links between a project name and a live field configuration id, kept as rows of
 * the OFBiz entity "jjlf_project" with the project name as primary key. Each public method reaches
 * the database through getDelegator and converts between ProjectConfiguration and GenericValue
 * with toGenericValue and fromGenericValue. Each one logs any exception and rethrows it as
 * OfbizDataException. Lookups and deletes by name build a key with getPk and touch at most one
 * row. getByConfigId matches on the config id field and getAllConfigMappings reads the whole
 * entity, and either may return many mappings.
 */
package com.dorrizo.jira.plugins.jjupin.ofbiz;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.plugins.jjupin.livevalidator.ProjectConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

public class LiveFieldProjectConfigOfbizImpl {
	private static final Log LOG = LogFactory.getLog(LiveFieldProjectConfigOfbizImpl.class);
	private static final String LFPROJECT_ENTITY = "jjlf_project";
	
	private static final String LFPROJECT_CFGID = "lfcfgid";
	private static final String LFPROJECT_NAME = "prjname";

	private GenericDelegator delegator;

	public LiveFieldProjectConfigOfbizImpl(String delegatorName) {
		// A null name falls back to the "default" delegator, so a caller can pass null to use the
		// standard database.
		delegator = GenericDelegator.getGenericDelegator(((delegatorName != null) ? delegatorName : "default"));
	}

	public ProjectConfiguration insert(String prjname, long cfgId) {
		try {
			// ... and create the actual records in database.
			ProjectConfiguration lfproject = new ProjectConfiguration(prjname, cfgId);
			GenericValue val = toGenericValue(lfproject);
			// The value returned by create is the one converted back, so the returned mapping
			// reflects what was stored.
			val = getDelegator().create(val);
			ProjectConfiguration ret = fromGenericValue(val);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Inserted configuration mapping %s.", ret));
			}
			return ret;
		}
		catch(Exception ex) {
			// Any failure is reported with the project name, since that is the mapping's key.
			String msg = String.format("Could not insert configuration mapping for project %s.", prjname);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Deletes config mapping with prjname.
	 * @param prjName	the project name.
	 * @throws OfbizDataException if anything goes wrong.
	 */
	public void delete(String prjName) {
		try {
			GenericPK pk = getPk(prjName);
			// A name with no row finds null and nothing is removed, so deleting an unmapped
			// project is not an error.
			GenericValue gv = getDelegator().findByPrimaryKey(pk);
			if (gv != null) {
				getDelegator().removeValue(gv);
			}
		}
		catch(Exception ex) {
			String msg = String.format("Could not delete configuration mapping with project name = %s", prjName);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Retrieves existing configuration mappings for this project name.
	 * @param prjName	the project name.
	 * @return existing configuration mapping.
	 * @throws OfbizDataException if anything goes wrong.
	 */
	public ProjectConfiguration getByProjectName(String prjName) {
		try {
			GenericPK pk = getPk(prjName);
			GenericValue val = getDelegator().findByPrimaryKey(pk);
			// A missing row yields null from findByPrimaryKey, which fromGenericValue passes
			// through, so an unmapped project gives a null result.
			ProjectConfiguration ret = fromGenericValue(val);
			if (LOG.isDebugEnabled()) {
				String msg = String.format("Retrieved configuration mapping %s", ret);
				// This message is written at info level but only when debug logging is on, so it
				// appears only in debug runs.
				LOG.info(msg);
			}
			return ret;
		}
		catch(Exception ex) {
			String msg = String.format("Could not retrieve configuration mapping with prjName = %s", prjName);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Retrieves existing configuration mappings for this config id.
	 * @param configId	the config id.
	 * @return existing configuration mappings.
	 * @throws OfbizDataException if anything goes wrong.
	 */
	public List<ProjectConfiguration> getByConfigId(long configId) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(LFPROJECT_CFGID, configId);

			// Every row whose lfcfgid equals configId is returned. For example, projects "A" and
			// "B" both mapped to config 7 give two entries for getByConfigId(7).
			List<GenericValue> projectNames = getDelegator().findByAnd(LFPROJECT_ENTITY, map);
			List<ProjectConfiguration> ret = new ArrayList<ProjectConfiguration>();
			// A null result from findByAnd becomes an empty list, so callers need not test for
			// null.
			if (projectNames != null) {
				for (GenericValue val : projectNames) {
					ret.add(fromGenericValue(val));
				}
			}
			if (LOG.isDebugEnabled()) {
				String msg = String.format("Retrieved configuration mapping %s", ret);
				LOG.info(msg);
			}
			return ret;
		}
		catch(Exception ex) {
			String msg = String.format("Could not retrieve configuration mapping with config id = %d", configId);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns the list of all currently defined live field configuration mappings.
	 * @return	a list of configuration mappings.
	 */
	public List<ProjectConfiguration> getAllConfigMappings() {
		try {
			// Unlike getByConfigId, the result of findAll is iterated without a null test. Each
			// row becomes one ProjectConfiguration in the order the delegator returns them.
			List<GenericValue> values = getDelegator().findAll(LFPROJECT_ENTITY);
			List<ProjectConfiguration> ret = new ArrayList<ProjectConfiguration>();
			for (GenericValue gv : values) {
				ret.add(fromGenericValue(gv));
			}
			if (LOG.isDebugEnabled()) {
				String msg = String.format("Retrieved list of configuration mappings %s", ret);
				LOG.info(msg);
			}
			return ret;
		}
		catch(Exception ex) {
			String msg = String.format("Could not retrieve live configuration mappings");
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	private GenericDelegator getDelegator() {
		// Public methods call this inside their try blocks, so a null delegator surfaces as an
		// OfbizDataException wrapping this one.
		if (delegator == null) {
			String msg = "Cannot contact the database. Delegator is null ?!?";
			LOG.error(msg);
			throw new OfbizDataException(msg);
		}
		return delegator;
	}

	private GenericValue toGenericValue(ProjectConfiguration lfproject) {
		Map<String, Object> map = new HashMap<String, Object>();
		// These keys must match the field names of "jjlf_project", or makeValue cannot build the
		// value.
		map.put(LFPROJECT_CFGID, lfproject.getLfcfgid());
		map.put(LFPROJECT_NAME, lfproject.getProjectName());
		return getDelegator().makeValue(LFPROJECT_ENTITY, map);
	}

	private ProjectConfiguration fromGenericValue(GenericValue val) {
		if (val == null) {
			return null;
		}
		// lfcfgid is cast to Long and unboxed, and prjname is cast to String. A mismatched stored
		// type fails here and reaches callers as OfbizDataException.
		long cfgid = (Long) val.get(LFPROJECT_CFGID);
		String prjname = (String) val.get(LFPROJECT_NAME);
		// The constructor takes the name first and the config id second, the same order insert
		// uses.
		return new ProjectConfiguration(prjname, cfgid);
	}
	
	/**
	 * Build the primary key for the project mapping.
	 * @param prjName	the project name.
	 * @return	the primary key.
	 */
	private GenericPK getPk(String prjName) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The key holds prjname alone, so a project name maps to at most one configuration.
		map.put(LFPROJECT_NAME, prjName);
		return getDelegator().makePK(LFPROJECT_ENTITY, map);
	}
}
