/*
 * Stores plugin definitions and their named configuration values through two DAOs built over the
 * "default" store, and turns the stored records back into single strings. A value record has short
 * and long positions for both the value and the default. Writers pick the position by comparing
 * the length with LONG_LIMIT_CONFIG_VALUE, and readers take the first filled one, with or without
 * falling back to defaults. Lookups by plugin name go through getPluginId, which yields -1 for an
 * unknown name. Per-user values are stored as ordinary configurations of plugin id 0, under a key
 * built from the user name.
 */
package com.dorrizo.jira.commons.jira.kconfig;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginConfValue;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginConfValueOfbizImpl;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginDefinition;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginDefinitionOfbizImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class DefaultPluginConfigurationService implements PluginConfigurationService {
    private static final Log LOG = LogFactory.getLog(DefaultPluginConfigurationService.class);
    /**
     * Values longer than this are stored in the long value fields.
     */
    public static final int LONG_LIMIT_CONFIG_VALUE = 255;

    private PluginDefinitionOfbizImpl pluginDefinitionDao = new PluginDefinitionOfbizImpl("default");
    private PluginConfValueOfbizImpl pluginConfValueDao = new PluginConfValueOfbizImpl("default");

    public DefaultPluginConfigurationService() {
        LOG.debug("Configuration service initialized.");
    }

    /**
     * Maps plugin id to plugin name; the map is empty if the DAO returns null.
     */
    public Map<Long, String> getPlugins() {
        List<PluginDefinition> defs = pluginDefinitionDao.getPluginDefinitions();
        Map<Long, String> ret = new HashMap<>();
        if (defs != null) {
            for (PluginDefinition def : defs) {
                ret.put(def.getId(), def.getPluginName());
            }
        }
        return ret;
    }

    public boolean isPluginRegistered(String pluginName) {
        return (pluginDefinitionDao.getPluginDefinition(pluginName) != null);
    }

    public long getPluginId(String pluginName) {
        PluginDefinition def = pluginDefinitionDao.getPluginDefinition(pluginName);
        // -1 marks an unknown plugin name for the callers in this class.
        return (def != null) ? def.getId() : -1;
    }

    public String getPluginName(long id) {
        PluginDefinition def = pluginDefinitionDao.getPluginDefinition(id);
        return (def != null) ? def.getPluginName() : null;
    }

    public long registerPlugin(String pluginName) {
        // Id 0 is passed in the new definition. The id returned comes from the definition the DAO
        // hands back, or is -1 if the DAO returns null.
        PluginDefinition def = pluginDefinitionDao.addPluginDefinition(new PluginDefinition(0, pluginName));
        return (def != null) ? def.getId() : -1;
    }

    public void registerConfiguration(long pluginId, String configurationName, String defaultValue) {
        // A default longer than 255 characters goes into the long position of the record, a
        // shorter one into the short position; the other positions start empty.
        if (!valueIsLong(defaultValue)) {
            pluginConfValueDao.insertConfiguration(new PluginConfValue(pluginId, configurationName, "", defaultValue, "", ""));
        } else {
            pluginConfValueDao.insertConfiguration(new PluginConfValue(pluginId, configurationName, "", "", "", defaultValue));
        }
    }

    public void unregisterConfiguration(long pluginId, String configName) {
        pluginConfValueDao.deleteConfiguration(pluginId, configName);
    }

    public void setConfigurationValue(long pluginId, String configurationName, String value) {
        PluginConfValue val = pluginConfValueDao.getConfiguration(pluginId, configurationName);
        // When no record exists yet, the value is written into two positions of a new record, both
        // short or both long depending on its length.
        if (val == null) {
            if (!valueIsLong(value)) {
                pluginConfValueDao.insertConfiguration(new PluginConfValue(pluginId, configurationName, value, value, "", ""));
            } else {
                pluginConfValueDao.insertConfiguration(new PluginConfValue(pluginId, configurationName, "", "", value, value));
            }
        } else {
            // The unused form is cleared, because readers try the short value before the long one
            // and would otherwise return a stale short value. Example: a 300-character value is
            // over 255, so it goes into the long value and the short value becomes "".
            if (!valueIsLong(value)) {
                val.setValue(value);
                val.setLongValue("");
            } else {
                val.setLongValue(value);
                val.setValue("");
            }
            pluginConfValueDao.updateConfiguration(val);
        }
    }

    public void setConfigurationValue(String pluginName, String configurationName, String value) {
        long pluginId = getPluginId(pluginName);
        // An unknown name gives -1, so the value is only logged and nothing is stored.
        if (pluginId > 0) {
            setConfigurationValue(pluginId, configurationName, value);
        } else {
            LOG.warn(String.format("No plugin with name '%s' registered", pluginName));
        }
    }

    public Map<String, String> getConfigurationValues(long pluginId) {
        List<PluginConfValue> list = pluginConfValueDao.getConfigurationValues(pluginId);
        Map<String, String> ret = new HashMap<>();
        if (list != null) {
            for (PluginConfValue cfg : list) {
                // Each entry holds the effective value, defaults included, as computed by
                // normalizeValue.
                ret.put(cfg.getName(), normalizeValue(cfg));
            }
        }
        return ret;
    }

    public Map<String, String> getConfigurationValuesNoDefault(long pluginId) {
        List<PluginConfValue> list = pluginConfValueDao.getConfigurationValues(pluginId);
        Map<String, String> ret = new HashMap<>();
        if (list != null) {
            for (PluginConfValue cfg : list) {
                ret.put(cfg.getName(), getValueNoDefault(cfg));
            }
        }
        return ret;
    }
    
    public PluginConfValue getConfiguration(long pluginId, String configName) {
        return pluginConfValueDao.getConfiguration(pluginId, configName);
    }

    public void unregisterPlugin(String pluginName) {
        long pluginId = getPluginId(pluginName);
        // Every configuration of the plugin is deleted one by one before its definition is
        // removed.
        Map<String, String> configs = getConfigurationValues(pluginId);
        if (configs != null) {
            for (String config : configs.keySet()) {
                pluginConfValueDao.deleteConfiguration(pluginId, config);
            }
        }
        pluginDefinitionDao.deletePluginDefinition(pluginId);
    }

    public String getConfigurationValue(long pluginId, String value) {
        PluginConfValue val = pluginConfValueDao.getConfiguration(pluginId, value);
        return normalizeValue(val);
    }

    public String getConfigurationValueNoDefault(long pluginId, String configName) {
        PluginConfValue pcv = pluginConfValueDao.getConfiguration(pluginId, configName);
        return getValueNoDefault(pcv);
    }
    
    public String getUserValue(String user, String parName) {
        // User settings live under plugin id 0; for example, user u1 and parameter theme read the
        // configuration named "UC:u1.theme".
        return getConfigurationValue(0, createUserKey(user, parName));
    }

    public void setUserValue(String user, String parName, String value) {
        setConfigurationValue(0, createUserKey(user, parName), value);
    }
    
    public Map<String, PluginConfValue> getConfigsMatchingName(String pluginName, String matchString) {
        List<PluginConfValue> configs = pluginConfValueDao.getMatchingConfigurationValues(getPluginId(pluginName), matchString);
        Map<String, PluginConfValue> ret = new HashMap<>();
        if (configs != null) {
            for (PluginConfValue cfg : configs) {
                // Records with the same name overwrite each other, so the last one in the DAO's
                // list is kept.
                ret.put(cfg.getName(), cfg);
            }
        }
        return ret;
    }

    public void removeConfigsMatchingName(String pluginName, String matchString) {
        Map<String, PluginConfValue> configs = getConfigsMatchingName(pluginName, matchString);
        for (String configName : configs.keySet()) {
            pluginConfValueDao.deleteConfiguration(getPluginId(pluginName), configName);
        }
    }

    public void setConfigurationValues(String pluginName, Collection<PluginConfValue> values) {
        if (values != null) {
            long pluginId = getPluginId(pluginName);
            // Checked once up front, so nothing is written for an unknown plugin.
            if (pluginId < 0) {
                LOG.warn(String.format("No plugin with name '%s' registered. Aborting set configuration.", pluginName));
                return;
            }
            for (PluginConfValue pcv : values) {
                // Only the explicitly set value of each record is copied, never its defaults;
                // setConfigurationValue then inserts or updates the record.
                setConfigurationValue(getPluginId(pluginName), pcv.getName(), getValueNoDefault(pcv));
            }
            
        }
    }
    
    /**
     * Returns the first of value, long value, default and long default that trimming does not turn
     * into null; returns null when there is no record.
     */
    private String normalizeValue(PluginConfValue val) {
        if (val == null) {
            return null;
        }
        String value = StringUtils.trim(val.getValue());
        if (value == null) {
            value = StringUtils.trim(val.getLongValue());
            if (value == null) {
                value = StringUtils.trim(val.getDefaultValue());
                if (value == null) {
                    value = StringUtils.trim(val.getLongDefaultValue(), false);
                }
            }
        }
        return value;
    }
    
    /**
     * Ignores defaults: returns the value unless trimming it gives null, and in that case returns
     * the long value.
     */
    private String getValueNoDefault(PluginConfValue pcv) {
        if (pcv == null) {
            return null;
        }
        String value = StringUtils.trim(pcv.getValue(), false);
        if (StringUtils.trim(value) == null) {
            value = StringUtils.trim(pcv.getLongValue(), false);
        }
        return value;
    }
    
    private String createUserKey(String user, String parameterName) {
        StringBuilder sb = new StringBuilder("UC:");
        sb.append(user).append(".");
        sb.append(parameterName);
        return sb.toString();
    }
    
    /**
     * The length must be strictly longer than the limit: exactly 255 characters is still short,
     * 256 is long, and null counts as short.
     */
    private boolean valueIsLong(String value) {
        return (value != null) && (value.length() > LONG_LIMIT_CONFIG_VALUE);
    }
}
