/*
 * Gives several plugins static access to configuration storage through one lazily created
 * instance. That instance holds the PluginConfigurationService and a map from each plugin's class
 * loader to its plugin id. init must run for each plugin first, binding its class loader to the id
 * of an already registered plugin name; until some init has run, calls that go through getInstance
 * throw PluginConfigurationException. Calls that take a Class resolve its class loader to a plugin
 * id and delegate to the service, while user values and database connections skip the loader
 * lookup. destroy unbinds a loader and marks it, so later lookups for it throw.
 */
package com.dorrizo.jira.commons.jira.kconfig;

import com.atlassian.jira.ComponentManager;
import com.dorrizo.common.sys.JNDIUtils;
import com.dorrizo.jira.commons.jira.kconfig.impl.PluginConfValue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PluginConfiguration {
    private static final Log LOG = LogFactory.getLog(PluginConfiguration.class); 
    
    /**
     * volatile so that the double-checked creation in init publishes a fully built object to other
     * threads.
     */
    private static volatile PluginConfiguration instance;
 
    private PluginConfigurationService pcService;
    
    private Map<ClassLoader, Long> clazzLoaders;
    /**
     * Holds loaders passed to destroy; getPluginId throws for these unless they have been bound
     * again.
     */
    private Set<ClassLoader> destroyedClazzLoaders;
    
    /**
     * Private constructor
     * @param pcService Service implementation
     */   
    private PluginConfiguration(PluginConfigurationService pcService) {
        this.pcService = pcService;
        // Synchronized wrappers, because init, destroy and lookups may run on different threads.
        clazzLoaders = Collections.synchronizedMap(new HashMap<ClassLoader, Long>());
        destroyedClazzLoaders = Collections.synchronizedSet(new HashSet<ClassLoader>());
    }
    
    /**
     * Initialize the instance
     * 
     * @param pcService Service implementation
     * @param pluginName Name of the plugin (must already be registered)
     * @param cl Class loader of the calling class
     */
    static void init(PluginConfigurationService pcService, String pluginName, ClassLoader cl) {
        // Only the first call creates the instance, so the service passed by later calls is not
        // used; each call still binds its own loader.
        if (instance == null) {
            synchronized (PluginConfiguration.class) {
                if (instance == null) {
                    instance = new PluginConfiguration(pcService);
                }
            }
        }
        instance.registerPlugin(cl, pluginName);  
    }
    
    static void destroy(ClassLoader cl) {
        instance.clazzLoaders.remove(cl);
        // Marking the loader lets getPluginId tell a shut-down plugin, which throws, from a loader
        // that was never registered, which yields -1.
        instance.destroyedClazzLoaders.add(cl);
    }
    
    private void registerPlugin(ClassLoader cl, String pluginName) {
        long pluginId = pcService.getPluginId(pluginName);
        // A plugin name unknown to the service gives -1, so the loader stays unbound and only a
        // warning is logged.
        if (pluginId >= 0) {
            clazzLoaders.put(cl, pluginId);
        } else {
            LOG.warn(String.format("Cannot register plugin >>%s<<", pluginName));
        }
    }
    
    public static ClassLoader getClassLoader(String pluginName) {
        long pluginId = getInstance().pcService.getPluginId(pluginName);
        if (pluginId < 0) {
            return null;
        }
        final Map<ClassLoader, Long> loaders = getInstance().clazzLoaders;
        // Iterating a Collections.synchronizedMap view requires holding its lock; otherwise a
        // concurrent put or remove could break the iteration.
        synchronized (loaders) {
            for (Map.Entry<ClassLoader, Long> entry : loaders.entrySet()) {
                // The long id is boxed to Long, so equals compares values; the first loader bound
                // to that id is returned.
                if (entry.getValue().equals(pluginId)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
    
    public static void setConfigValue(Class<?> clz, String parName, String value) {
        getInstance().setValueInst(clz.getClassLoader(), parName, value);
    }
    
    public static String getConfigValue(Class<?> clz, String parName) {
        return getInstance().getValueInst(clz.getClassLoader(), parName);
    }
    public static String getConfigValueNoDefault(Class<?> clz, final String parName) {
        return getInstance().getValueInstNoDefault(clz.getClassLoader(), parName);
    }
    
    public static Map<String, String> getAllConfigValues(Class<?> clz) {
        return getInstance().getAllValuesInst(clz.getClassLoader());
    }

    public static String getConfigValue(long pluginId, String parName) {
        return getInstance().pcService.getConfigurationValue(pluginId, parName);
    }

    public static long getTimestamp(long pluginId, String parName) {
        final PluginConfValue configuration = getInstance().getConfigurationInst(pluginId, parName);
        // 0 stands for no stored record.
        return configuration != null ? configuration.getTimestamp() : 0;
    }

    public static PluginConfValue getConfiguration(Class<?> clazz, String parName) {
        final long pluginId = getInstance().getPluginId(clazz.getClassLoader());
        return getInstance().getConfigurationInst(pluginId, parName);
    }
    
    /**
     * Obtain a connection to a database Java/JNDI resource.
     * 
     * @param jndiName JNDI name of the resource
     * @return Connection or null if failed to obtain
     */
    public static Connection getDatabaseConnection(String jndiName) {
        return getInstance().getDatabaseConnectionInst(jndiName);
    }
    
    public static void setUserConfigValue(String user, String parName, String value) {
        getInstance().setUserValueInst(user, parName, value);
    }

    public static String getUserConfigValue(String user, String parName) {
        return getInstance().getUserValueInst(user, parName);
    }    
    
    /**
     * Since it is assumed that the configuration service is used by multiple plug-ins,
     * it is not necessarily possible to infer from the calling class.
     * Therefore the name of the plug-in has to be specified on initialize.
     * 
     * @return Instance of this factory. 
     */
    private static PluginConfiguration getInstance() {
        if (instance == null) {
            final String msg = "Plugin was not (yet) initialized. I do not know the name, but you are requesting configuration values.";
            LOG.error(msg);
            throw new PluginConfigurationException(msg);
        }
        return instance;
    }
    
    private void setValueInst(ClassLoader cl, String parName, String value) {
        pcService.setConfigurationValue(getPluginId(cl), parName, value);
    }    
    
    private long getPluginId(ClassLoader cl) {
        // Example: a loader that was bound, then destroyed and not bound again, throws here. A
        // loader never passed to init returns -1, which is passed on to the service unchanged.
        Long pluginId = clazzLoaders.get(cl);
        if ((pluginId == null) && destroyedClazzLoaders.contains(cl)) {
            final String msg = "Plugin is not functional.";
            LOG.fatal(msg);
            throw new PluginConfigurationException(msg);
        }
        return (pluginId != null) ? pluginId : -1;
    }
    
    public PluginConfValue getConfigurationInst(long pluginId, String parName) {
        return pcService.getConfiguration(pluginId, parName);
    }
    
    private String getValueInst(ClassLoader cl, String parName) {
        return pcService.getConfigurationValue(getPluginId(cl), parName);
    }
    
    private String getValueInstNoDefault(ClassLoader cl, String parName) {
        return pcService.getConfigurationValueNoDefault(getPluginId(cl), parName);
    }
    
    private Map<String, String> getAllValuesInst(ClassLoader cl) {
        return pcService.getConfigurationValues(getPluginId(cl));
    }
    
    private Connection getDatabaseConnectionInst(String jndiName) {
        // The JNDI lookup uses the class loader of ComponentManager rather than the caller's.
        DataSource ds = (DataSource) JNDIUtils.lookup(jndiName, ComponentManager.class.getClassLoader());    
        if (ds == null) {
            LOG.error(String.format("Database JNDI >>%s<< is not defined", jndiName));
            return null;
        }
        try {
            // The connection belongs to the caller, which must close it; a SQLException is logged
            // and turned into null.
            return ds.getConnection();
        } catch (SQLException ex) {
            LOG.error(String.format("Database JNDI >>%s<<, error obtaining connection", jndiName), ex);
            return null;
        }
    }
    
    private String getUserValueInst(String user, String parName) {
        // Not tied to a class loader, so it needs only the instance and no binding from init.
        return pcService.getUserValue(user, parName);
    }
    
    private void setUserValueInst(String user, String parName, String value) {
        pcService.setUserValue(user, parName, value);
    }    
}
