/*
 * Reads and writes PluginConfValue entries in the KPluginsCfg entity through an OFBiz
 * GenericDelegator. Rows are identified by the pair of plugin id and configuration name.
 * toGenericValue and fromGenericValue convert between the bean and entity values, and
 * getConfigurationPk builds the composite key for lookups. Each public method wraps any failure in
 * an OfbizDataException after logging it. A missing delegator surfaces as an OfbizDataException at
 * the first call, not at construction.
 */
package com.dorrizo.jira.commons.jira.kconfig.impl;

import com.dorrizo.jira.commons.ofbiz.OfbizDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.GenericPK;
import org.ofbiz.core.entity.GenericValue;

public class PluginConfValueOfbizImpl {
	private static final Log LOG = LogFactory.getLog(PluginConfValueOfbizImpl.class);

	/**
	 * Entity and field names must match the entity definition that the delegator loads.
	 */
	private static final String KPLUGINSCFG_ENTITY = "KPluginsCfg";
	private static final String PLUGIN_ID_FIELD = "pluginId";
	private static final String CFG_NAME_FIELD = "cfgName";
	private static final String CFG_VALUE_FIELD = "cfgValue";
	private static final String CFG_DEFAULT_VALUE_FIELD = "cfgDefaultValue";
	private static final String CFG_L_VALUE_FIELD = "cfgLValue";
	private static final String CFG_L_DEFAULT_VALUE_FIELD = "cfgLDefaultValue";
	private static final String TIMESTAMP_FIELD = "lastUpdated";

	/**
	 * A null name falls back to the delegator called "default".
	 */
	public PluginConfValueOfbizImpl(String delegatorName) {
		this.delegator = GenericDelegator.getGenericDelegator(delegatorName!=null?delegatorName:"default");
	}

	private GenericDelegator delegator;

	/**
	 * Returns a new bean built from the value that the delegator returns from create, not the
	 * argument itself.
	 */
	public PluginConfValue insertConfiguration(PluginConfValue config) {
		if (config == null) {
			LOG.warn("Can not add null configuration.");
			return null;
		}

		// This stamps the caller's object, so the argument also carries the new time afterwards.
		config.setTimestamp(System.currentTimeMillis());
		try {
			GenericValue value = toGenericValue(config);
			value = getDelegator().create(value);
			PluginConfValue ret = fromGenericValue(value);

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Inserted configuration %s",ret));
			}

			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not insert configuration %s", config);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Stores the value fields only when a row with the same plugin id and name already exists.
	 * Otherwise the call does nothing and reports nothing, even though the bean's timestamp has
	 * already changed.
	 */
	public void updateConfiguration(PluginConfValue configBean) {
		if (configBean == null) {
			LOG.warn("Can not update null configuration.");
			return;
		}

		configBean.setTimestamp(System.currentTimeMillis());
		try {
			// The name cannot be changed through this method because it is part of the lookup key.
			GenericPK pk = getConfigurationPk(configBean.getPluginId(), configBean.getName());
			GenericValue configGenVal = getDelegator().findByPrimaryKey(pk);
			if (configGenVal != null) {
				configGenVal.set(CFG_VALUE_FIELD, configBean.getValue());
				configGenVal.set(CFG_DEFAULT_VALUE_FIELD, configBean.getDefaultValue());
				configGenVal.set(CFG_L_VALUE_FIELD, configBean.getLongValue());
				configGenVal.set(CFG_L_DEFAULT_VALUE_FIELD, configBean.getLongDefaultValue());
				configGenVal.set(TIMESTAMP_FIELD, configBean.getTimestamp());

				getDelegator().store(configGenVal);
			}
		} catch (Exception ex) {
			String msg = String.format("Could not update configuration %s", configBean);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Looks the row up first, so deleting a missing entry is a silent no-op.
	 */
	public void deleteConfiguration(long pluginId, String name) {
		try {
			GenericPK pk = getConfigurationPk(pluginId, name);
			GenericValue configGenVal = getDelegator().findByPrimaryKey(pk);
			if (configGenVal != null) {
				getDelegator().removeValue(configGenVal);
			}
		} catch (Exception ex) {
			String msg = String.format("Could not delete configuration for plugins %d named %s", pluginId, name);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns null when no row matches, because fromGenericValue maps a null lookup result to
	 * null.
	 */
	public PluginConfValue getConfiguration(long pluginId, String cfgName) {

		try {
			GenericPK pk = getConfigurationPk(pluginId, cfgName);
			GenericValue value = getDelegator().findByPrimaryKey(pk);
			PluginConfValue ret = fromGenericValue(value);

			if (LOG.isTraceEnabled()) {
				String msg = String.format("Retrieved configuration for name %s", cfgName);
				LOG.trace(msg);
			}

			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not retrieve configuration for name %s", cfgName);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * Returns an empty list, never null, when the plugin has no rows.
	 */
	public List<PluginConfValue> getConfigurationValues(long pluginId) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();

			map.put(PLUGIN_ID_FIELD, pluginId);

			List<?> selList = getDelegator().findByAnd(KPLUGINSCFG_ENTITY, map);
			List<PluginConfValue> ret = new ArrayList<PluginConfValue>();
			if (selList != null) {
				for (Object o1 : selList) {
					ret.add(fromGenericValue((GenericValue)o1));
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Retrieved configuration values for plugins id %d (%d values)", pluginId, ret.size()));
			}
			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not get configuration value for plugins %d", pluginId);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * The name pattern goes to LIKE unchanged, so any wildcards must be in the argument; for
	 * example "mail.%" matches "mail.host", while "mail" matches only the exact name.
	 */
	public List<PluginConfValue> getMatchingConfigurationValues(long pluginId, String configNamePart) {
		try {
			List<EntityCondition> expressions = new ArrayList<EntityCondition>();

			expressions.add(new EntityExpr(PLUGIN_ID_FIELD, EntityOperator.EQUALS, pluginId));
			expressions.add(new EntityExpr(CFG_NAME_FIELD, EntityOperator.LIKE, configNamePart));

			List<GenericValue> selList = getDelegator().findByAnd(KPLUGINSCFG_ENTITY, expressions);
			List<PluginConfValue> ret = new ArrayList<PluginConfValue>();
			if (selList != null) {
				for (GenericValue gv : selList) {
					ret.add(fromGenericValue(gv));
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Retrieved configuration values for plugins id %d (%d values)", pluginId, ret.size()));
			}
			return ret;
		} catch (Exception ex) {
			String msg = String.format("Could not get configuration value for plugin %d", pluginId);
			LOG.error(msg, ex);
			throw new OfbizDataException(msg, ex);
		}
	}

	/**
	 * The delegator lookup in the constructor can yield null; this guard turns that case into an
	 * OfbizDataException.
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
	 * Maps every bean field to its column, including the timestamp set just before.
	 */
	private GenericValue toGenericValue(PluginConfValue cfg) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(PLUGIN_ID_FIELD, cfg.getPluginId());
		map.put(CFG_NAME_FIELD, cfg.getName());
		map.put(CFG_VALUE_FIELD, cfg.getValue());
		map.put(CFG_DEFAULT_VALUE_FIELD, cfg.getDefaultValue());
		map.put(CFG_L_VALUE_FIELD, cfg.getLongValue());
		map.put(CFG_L_DEFAULT_VALUE_FIELD, cfg.getLongDefaultValue());
		map.put(TIMESTAMP_FIELD, cfg.getTimestamp());

		return getDelegator().makeValue(KPLUGINSCFG_ENTITY, map);
	}

	private PluginConfValue fromGenericValue(GenericValue genval) {
		if (genval == null) {
			return null;
		}

		// Unboxing a missing pluginId would throw a NullPointerException here, and the calling
		// method wraps it as OfbizDataException.
		long resCfgId = (Long) genval.get(PLUGIN_ID_FIELD);
		String resCfgName = (String) genval.get(CFG_NAME_FIELD);
		String resCfgValue = (String) genval.get(CFG_VALUE_FIELD);
		String resCfgDefaultValue = (String) genval.get(CFG_DEFAULT_VALUE_FIELD);
		String resCfgLongValue = (String) genval.get(CFG_L_VALUE_FIELD);
		String resCfgLongDefaultValue = (String) genval.get(CFG_L_DEFAULT_VALUE_FIELD);
		// A null lastUpdated becomes timestamp 0 instead of failing the conversion.
		Long timestamp =  (Long)genval.get(TIMESTAMP_FIELD);

		return new PluginConfValue(resCfgId, resCfgName, resCfgValue, resCfgDefaultValue, resCfgLongValue, resCfgLongDefaultValue, timestamp!=null? timestamp:0l);
	}

	/**
	 * The key holds both plugin id and name, so the same name may exist once for each plugin.
	 */
	private GenericPK getConfigurationPk(long pluginId, String name) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(PLUGIN_ID_FIELD, pluginId);
		map.put(CFG_NAME_FIELD, name);

		return getDelegator().makePK(KPLUGINSCFG_ENTITY, map);
	}
}
