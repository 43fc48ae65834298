/*
 * Stores and loads PluginDefinition records, each an id and a plugin name, in the KPlugins entity
 * through an OFBiz GenericDelegator. New definitions with no positive id get one from the
 * delegator's sequence for that entity. Lookups are by id through a primary key built by
 * getDefinitionPk, or by name through an equality query. Any failure is logged and rethrown as
 * OfbizDataException.
 */
package com.dorrizo.jira.commons.jira.kconfig.impl;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

public class PluginDefinitionOfbizImpl {
	private static final Log LOG = LogFactory.getLog(PluginDefinitionOfbizImpl.class);

	private static final String KPLUGINS_ENTITY = "KPlugins";
	private static final String ID_FIELD = "id";
	private static final String PLUGIN_NAME_FIELD = "pluginName";

	/**
	 * The delegator may be null if the named lookup fails; getDelegator reports that case when
	 * first used.
	 */
	private GenericDelegator delegator;

	public PluginDefinitionOfbizImpl(String delegatorName) {
		this.delegator = GenericDelegator.getGenericDelegator(delegatorName != null ? delegatorName : "default");
	}

	/**
	 * Returns null rather than an empty list when the entity has no rows, so callers must check
	 * for null. Null entries in the result are skipped.
	 */
	public List<PluginDefinition> getPluginDefinitions(){
		try {
			List selList = getDelegator().findAll(KPLUGINS_ENTITY);
			if (selList != null && selList.size() > 0) {
				List<PluginDefinition> ret = new LinkedList<PluginDefinition>();
				for (Object o : selList) {
					GenericValue selValue = (GenericValue) o;
					if (selValue != null) {
						ret.add(fromGenericValue(selValue));
					}
				}
				return ret;
			}

			return null;
		} catch (Exception ex) {
			String msg = String.format("Could not get plugins");
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * A positive id is kept, while 0 or a negative id is replaced with the next sequence value.
	 * For example, id 0 becomes the next KPlugins sequence number and id 7 stays 7. The caller's
	 * object is changed in place.
	 */
	public PluginDefinition addPluginDefinition(PluginDefinition plugin) {
		if (plugin == null) {
			LOG.warn("Can not add null plugins.");
			return null;
		}

		try {
			if (plugin.getId()<=0) {
				plugin.setId(getDelegator().getNextSeqId(KPLUGINS_ENTITY));
			}

			GenericValue value = toGenericValue(plugin);
			value = getDelegator().create(value);
			PluginDefinition ret = fromGenericValue(value);

			if (LOG.isDebugEnabled()) {
				String msg = String.format("Registered plugins definition %s", ret);
				LOG.debug(msg);
			}

			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not register plugins %s", plugin);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns null when no row has this id.
	 */
	public PluginDefinition getPluginDefinition(long pluginId) {
		try {
			GenericValue selValue = getDelegator().findByPrimaryKey(getDefinitionPk(pluginId));
			if (selValue == null) return null;

			PluginDefinition ret = fromGenericValue(selValue);

			if (LOG.isDebugEnabled()) {
				String msg = String.format("Retrieved plugins with id %d", pluginId);
				LOG.debug(msg);
			}

			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not get plugins with id %d", pluginId);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns only the first row whose name matches, in the order the delegator returns them, or
	 * null if none matches.
	 */
	public PluginDefinition getPluginDefinition(String pluginName) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(PLUGIN_NAME_FIELD, pluginName);
			List selList = getDelegator().findByAnd(KPLUGINS_ENTITY, map);
			if (selList != null && selList.size() > 0) {
				GenericValue selValue = (GenericValue) selList.get(0);
				if (selValue == null) return null;

				PluginDefinition ret = fromGenericValue(selValue);

				if (LOG.isDebugEnabled()) {
					String msg = String.format("Retrieved plugins with name %s", pluginName);
					LOG.debug(msg);
				}

				return ret;
			}

			return null;
		} catch (Exception ex) {
			String msg = String.format("Could not get plugins with name %s", pluginName);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Only the name is written back, and a definition whose id has no row is ignored.
	 */
	public void updatePluginDefinition(PluginDefinition pluginDefinition) {
		if (pluginDefinition == null) {
			LOG.warn("Can not update null plugins.");
			return;
		}

		try {
			GenericPK pk = getDefinitionPk(pluginDefinition.getId());
			GenericValue value = getDelegator().findByPrimaryKey(pk);
			if (value != null) {
				value.set(PLUGIN_NAME_FIELD, pluginDefinition.getPluginName());
				getDelegator().store(value);
			}
		} catch (Exception ex) {
			String msg = String.format("Could not update plugins %s", pluginDefinition);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Removes the KPlugins row only; this method does not touch KPluginsCfg rows for the same
	 * plugin id.
	 */
	public void deletePluginDefinition(long pluginId) {
		try {
			getDelegator().removeByPrimaryKey(getDefinitionPk(pluginId));
		} catch (Exception ex) {
			String msg = String.format("Could not delete plugins %d", pluginId);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	private GenericDelegator getDelegator() {
		if (delegator == null) {
			String msg = "Cannot contact the database. Delegator is null ?!?";
			LOG.error(msg);
			throw new OfbizDataException(msg);
		}
		return delegator;
	}

	private GenericValue toGenericValue(PluginDefinition def) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(PLUGIN_NAME_FIELD, def.getPluginName());
		map.put(ID_FIELD, def.getId());

		return getDelegator().makeValue(KPLUGINS_ENTITY, map);
	}

	/**
	 * The id is read as a Long straight from the entity and passed to the PluginDefinition
	 * constructor.
	 */
	private PluginDefinition fromGenericValue(GenericValue genval) {
		if (genval == null) {
			return null;
		}

		Long id = (Long) genval.get(ID_FIELD);
		String name = (String) genval.get(PLUGIN_NAME_FIELD);

		return new PluginDefinition(id, name);
	}

	/**
	 * The id alone forms the key of the KPlugins entity.
	 */
	private GenericPK getDefinitionPk(long id) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(ID_FIELD, id);

		return getDelegator().makePK(KPLUGINS_ENTITY, map);
	}
}
