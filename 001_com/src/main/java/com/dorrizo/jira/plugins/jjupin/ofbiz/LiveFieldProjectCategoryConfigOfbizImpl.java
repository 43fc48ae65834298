/*
 * Stores and reads links between a project category id and a live field configuration id, kept as
 * rows of the OFBiz entity "jjlf_category" with the category id as primary key. Each public method
 * reaches the database through getDelegator and converts between ProjectCategoryConfiguration and
 * GenericValue with toGenericValue and fromGenericValue. Each one logs any exception and rethrows
 * it as OfbizDataException. Lookups by category id build a key with getPk and return at most one
 * mapping. Lookups by config id match a plain field and may return several.
 */
package com.dorrizo.jira.plugins.jjupin.ofbiz;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.plugins.jjupin.livevalidator.ProjectCategoryConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

public class LiveFieldProjectCategoryConfigOfbizImpl {
	private static final Log LOG = LogFactory.getLog(LiveFieldProjectCategoryConfigOfbizImpl.class);
	private static final String LFCATEGORY_ENTITY = "jjlf_category";
	
	private static final String LFCATEGORY_CFGID = "cat_lfcfgid";
	private static final String LFCATEGORY_CATID = "cat_id";

	private GenericDelegator delegator;

	public LiveFieldProjectCategoryConfigOfbizImpl(String delegatorName) {
		// A null name falls back to the "default" delegator, so a caller can pass null to use the
		// standard database.
		delegator = GenericDelegator.getGenericDelegator(((delegatorName != null) ? delegatorName : "default"));
	}

	public ProjectCategoryConfiguration insert(long catId, long cfgId) {
		try {
			// ... and create the actual records in database.
			ProjectCategoryConfiguration lfCategory = new ProjectCategoryConfiguration(catId, cfgId);
			GenericValue val = toGenericValue(lfCategory);
			// The value returned by create, not the one built above, is converted back, so the
			// result reflects what was stored.
			val = getDelegator().create( val);
			ProjectCategoryConfiguration ret = fromGenericValue(val);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Inserted configuration mapping %s.", ret));
			}
			return ret;
		}
		catch(Exception ex) {
			// Any failure is reported with the category id only, since that is the mapping's key.
			String msg = String.format("Could not insert configuration mapping for project category id %d.", catId);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Deletes config mapping with catId.
	 * @param catId	the project category id.
	 * @throws OfbizDataException if anything goes wrong.
	 */
	public void delete(long catId) {
		try {
			// Deleting a category id that has no row finds null and does nothing, so repeated
			// deletes do not throw.
			GenericPK pk = getPk(catId);
			GenericValue gv = getDelegator().findByPrimaryKey(pk);
			if (gv != null) {
				getDelegator().removeValue(gv);
			}
		}
		catch(Exception ex) {
			String msg = String.format("Could not delete configuration mapping with project category id = %d", catId);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Retrieves existing configuration mappings for a specific category id.
	 * @param catId	the project category id.
	 * @return existing configuration mapping.
	 * @throws OfbizDataException if anything goes wrong.
	 */
	public ProjectCategoryConfiguration getByCategoryId(long catId) {
		try {
			GenericPK pk = getPk(catId);
			GenericValue val = getDelegator().findByPrimaryKey(pk);
			// When no row exists, findByPrimaryKey gives null and fromGenericValue passes it
			// through, so callers get null for an unmapped category rather than an exception.
			ProjectCategoryConfiguration ret = fromGenericValue(val);
			if (LOG.isDebugEnabled()) {
				String msg = String.format("Retrieved configuration mapping %s", ret);
				LOG.info(msg);
			}
			return ret;
		}
		catch(Exception ex) {
			String msg = String.format("Could not retrieve configuration mapping for category id %d", catId);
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
	public List<ProjectCategoryConfiguration> getByConfigId(long configId) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(LFCATEGORY_CFGID, configId);

			// A single-entry map makes findByAnd return every row whose cat_lfcfgid equals
			// configId. For example, categories 10 and 11 both mapped to config 3 give two entries
			// for getByConfigId(3).
			List<GenericValue> categoryNames = getDelegator().findByAnd(LFCATEGORY_ENTITY, map);
			List<ProjectCategoryConfiguration> ret = new ArrayList<ProjectCategoryConfiguration>();
			// A null result is treated like no rows, so callers always get a list, possibly empty.
			if (categoryNames != null) {
				for (GenericValue val : categoryNames) {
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

	private GenericDelegator getDelegator() {
		// Public methods call this inside their try blocks, so this exception is caught there and
		// wrapped in a second OfbizDataException.
		if (delegator == null) {
			String msg = "Cannot contact the database. Delegator is null ?!?";
			LOG.error(msg);
			throw new OfbizDataException(msg);
		}
		return delegator;
	}

	private GenericValue toGenericValue(ProjectCategoryConfiguration lfCategory) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(LFCATEGORY_CFGID, lfCategory.getLfcfgid());
		map.put(LFCATEGORY_CATID, lfCategory.getCategoryId());
		return getDelegator().makeValue(LFCATEGORY_ENTITY, map);
	}

	private ProjectCategoryConfiguration fromGenericValue(GenericValue val) {
		if (val == null) {
			return null;
		}
		// Both fields are cast to Long and unboxed. Any failure here surfaces through the callers'
		// catch blocks as OfbizDataException.
		long cfgid = (Long) val.get(LFCATEGORY_CFGID);
		long catId = (Long) val.get(LFCATEGORY_CATID);
		// The constructor takes the category id first and the config id second, the same order
		// insert uses.
		return new ProjectCategoryConfiguration(catId, cfgid);
	}
	
	/**
	 * Build the primary key for the category class.
	 * @param catId	the project category id.
	 * @return	the primary key.
	 */
	private GenericPK getPk(long catId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The key holds cat_id alone, so each category can have at most one configuration mapping.
		map.put(LFCATEGORY_CATID, catId);
		return getDelegator().makePK(LFCATEGORY_ENTITY, map);
	}
}
