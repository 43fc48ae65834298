/*
 * Starts and stops this Jira plugin's shared SIL runtime. The constructor only builds objects: the
 * struct types, a field accessor factory that lets a string act as an issue, and a configuration
 * listener. doAtLaunch installs the SIL configuration provider, registers types and routines,
 * initializes LDAP, the async runner, mail senders and file trees, then starts the scheduler.
 * doAtStop undoes most of that in roughly reverse order. getConfigurationValues supplies the
 * default settings, and a flag-guarded step copies a few values from another plugin's
 * configuration on the first launch only.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.dorrizo.common.threading.AsyncRunner;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.config.CommonsSilConfiguration;
import com.dorrizo.jira.commons.ivm.CommentSILType;
import com.dorrizo.jira.commons.ivm.ComponentSILType;
import com.dorrizo.jira.commons.ivm.IVMRoutinesInitializer;
import com.dorrizo.jira.commons.ivm.IssueSILType;
import com.dorrizo.jira.commons.ivm.ProjectSILType;
import com.dorrizo.jira.commons.ivm.UserSILType;
import com.dorrizo.jira.commons.ivm.VersionSILType;
import com.dorrizo.jira.commons.ivm.WorklogSILType;
import com.dorrizo.jira.commons.ivm.routines.IssueLinkSILType;
import com.dorrizo.jira.commons.jira.email.DirectMailSender;
import com.dorrizo.jira.commons.jira.email.JiraQueueMailSender;
import com.dorrizo.jira.commons.jira.kconfig.AbstractPluginLauncher;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.jira.commons.jira.kconfig.dc.AbstractPluginConfigUpdateListener;
import com.dorrizo.jira.commons.jira.kconfig.dc.ConfigurationUpdateListener;
import com.dorrizo.jira.commons.jira.kconfig.dc.PluginConfigurationUpdatedEvent;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.silrunner.SilScheduler;
import com.dorrizo.jira.commons.threading.CommonAsyncRunner;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetAutocompleteMultiSelectRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetAutocompleteSingleSelectRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetCheckboxRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetDatePickerRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetDateTimePickerRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetGetDateValueRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetGetMultiUserValuesRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetGetMultiValuesRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetGetSingleValueRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetInputRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetIsCheckedRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetMultiOptionsMultiSelectRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetMultiOptionsSingleSelectRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetMultiUserPickerRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetTextareaRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.GadgetUserPickerRoutine;
import com.dorrizo.jira.plugins.commons.gadget.routines.RunnerLogRoutine;
import com.dorrizo.jira.plugins.commons.rest.io.CommonsSilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.DirectoriesOnlyFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.ReadOnlyFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilOnlyFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.MailSenderRegistry;
import com.dorrizo.sil.lang.Routine;
import com.dorrizo.sil.lang.RoutineRegistry;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.executors.ScriptCache;
import com.dorrizo.sil.lang.type.CastingFieldAccessorFactory;
import com.dorrizo.sil.lang.type.FieldAccessorFactory;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.ldap.LDAPDirectories;
import com.dorrizo.sil.ldap.LDAPUserConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lifecycle hooks for the commons plugin; the type and accessor lists built in the constructor are
 * shared by the register and unregister paths, so both work on the same objects.
 */
public class CommonsLauncher extends AbstractPluginLauncher {
    private static final Log LOG = LogFactory.getLog(CommonsLauncher.class);

    public static final String KATL_COMMONS = "katl-commons";
    public static final String KATL_COMMONS_KEY = "com.dorrizo.jira.plugins.commons";
    /**
     * Root file tree for SIL programs; doAtLaunch registers it as is and also wrapped in filtering
     * trees, so all three registered trees see the same files.
     */
    public static final SilFileTree DEFAULT_SIL_TREE = new CommonsSilFileTree();

    /**
     * Configuration key that records whether the one-time import has run; getConfigurationValues
     * defaults it to "false", so the import runs on the first launch.
     */
    private static final String UPGRADE_FLAG_30_04_2013 = "config.upgrade.30.04.2013";

    /**
     * Filled once in the constructor and only read afterwards, so registration and unregistration
     * walk the same eight types.
     */
    private final List<SILType> structTypes;
    /**
     * Kept in a field so that the very same instance is handed to both
     * registerFieldAccessorFactory and unregisterFieldAccessorFactory.
     */
    private FieldAccessorFactory stringIssueFieldAccessorFactory;

    /**
     * Registered with the event publisher in doAtLaunch and unregistered in doAtStop.
     */
    private ConfigurationUpdateListener cfgListener;
    private EventPublisher eventPublisher;

    /**
     * Nothing is put into the static registries here; that waits for doAtLaunch, so constructing
     * the launcher has no global effect.
     */
    public CommonsLauncher(EventPublisher eventPublisher, PluginConfigurationService pluginConfigurationService) {
        super(eventPublisher, pluginConfigurationService);
        this.eventPublisher = eventPublisher;

        structTypes = new ArrayList<SILType>();
        structTypes.add(CommentSILType.getInstance());
        structTypes.add(ProjectSILType.getInstance());
        structTypes.add(VersionSILType.getInstance());
        structTypes.add(UserSILType.getInstance());
        structTypes.add(IssueSILType.INST);
        structTypes.add(WorklogSILType.getInstance());
        structTypes.add(ComponentSILType.getInstance());
        structTypes.add(IssueLinkSILType.getInstance());

        // Combines the STRING type, the issue type and the STRING_TO_ISSUE conversion, letting SIL
        // reach issue fields through a string value.
        stringIssueFieldAccessorFactory =
                new CastingFieldAccessorFactory<>(TypeInst.STRING,
                        IssueSILType.INST, IssueSILType.STRING_TO_ISSUE);

        // Keyed by this plugin's name; on each configuration update it rebuilds the LDAP settings
        // from the current SIL configuration and empties the script cache, so state built from the
        // old settings is dropped.
        cfgListener = new AbstractPluginConfigUpdateListener(getPluginName()) {
            @Override
            public void doOnConfigurationUpdated(PluginConfigurationUpdatedEvent e) {
                // flush the ldap configurations
                LDAPUserConfig.reset(SilConfigurationProvider.getConfig());
                // flush the script cache
                ScriptCache.reset();
            }
        };
    }

    @Override
    public void doAtLaunch() {
        // The base launch runs first so its setup is done before this plugin's own steps.
        super.doAtLaunch();

        // set the sil configuration provider
        SilConfigurationProvider.setConfig(new CommonsSilConfiguration());

        // Types and routines are registered before the Jira context and LDAP are initialized.
        registerAdditionalSILStuff();

        IVMRoutinesInitializer.initJIRAContext();

        LOG.debug("Initializing LDAP user configuration.");
        // Reads SilConfigurationProvider.getConfig(), which is why the provider has to be set
        // earlier in this method.
        LDAPUserConfig.init(SilConfigurationProvider.getConfig());

        CommonAsyncRunner.init();

        // Called on every launch but returns at once after the flag has been stored as "true".
        upgradeConfiguration29042013();

        startMailSenders();

        // Registered after LDAP is initialized, so the listener's reset cannot run before the
        // first init.
        eventPublisher.register(cfgListener);

        // make sure the sil home exists, then register the file trees
        File silHome = JiraEnvUtils.getActualSilHome();
        // mkdir creates only the last folder; if it fails only a warning is logged and the trees
        // are still registered below.
        if (!silHome.exists()) {
            if (!silHome.mkdir()) {
                LOG.warn("Cannot create silprograms folder?!");
            }
        }
        // "silprog" exposes the full tree, "sildirectory" only its directories, and "silgadget" a
        // read-only view restricted to SIL files.
        TreeManager.addTree("silprog", DEFAULT_SIL_TREE);
        TreeManager.addTree("sildirectory", new DirectoriesOnlyFileTree(DEFAULT_SIL_TREE));
        TreeManager.addTree("silgadget", new SilOnlyFileTree(new ReadOnlyFileTree(DEFAULT_SIL_TREE)));

        // The scheduler starts last and is torn down first in doAtStop, so it never runs without
        // the registered routines and runner.
        SilScheduler.setup();
    }

    @Override
    public void doAtStop() {
        // Stopping the scheduler and the async runner before unregistering routines keeps running
        // scripts from losing routines midway.
        SilScheduler.teardown();

        CommonAsyncRunner.shutdown();

        unregisterAdditionalSILStuff();

        eventPublisher.unregister(cfgListener);

        // The base stop runs last, mirroring doAtLaunch where it runs first.
        super.doAtStop();
    }

    @Override
    public String getPluginName() {
        return KATL_COMMONS;
    }

    @Override
    public String getPluginKey() {
        return KATL_COMMONS_KEY;
    }

    @Override
    public Map<String, String> getConfigurationValues() {
        // Default values, all as strings; booleans are written as "true" or "false" and numbers
        // through String.valueOf.
        Map<String, String> map = new HashMap<String, String>();

        map.put("General parameters for all plugins", "false");

        map.put("Email Template Directory", "emails");
        map.put("Send Email Language", EmailLanguage.SENDER_LANG.name());
        map.put("Charset", Charset.defaultCharset().name());

        map.put("LDAP: URL", "ldap://server:port/");
        map.put("LDAP: BaseDN", "dc=organization,dc=local");
        map.put("LDAP: Bind User", "cn=binduser,ou=organizationunit,dc=organization,dc=local");
        map.put("LDAP: Bind Password", "b1nd_passw0rd");
        map.put("LDAP: Directory", LDAPDirectories.ACTIVE_DIRECTORY.name());

        // The runner defaults come from the same AsyncRunner constants that
        // CommonsParametersAction falls back to when a form value is given.
        map.put("common.runner.checkpoint.interval", String.valueOf(AsyncRunner.DEFAULT_CKPT_INTERVAL));
        map.put("common.runner.threads", String.valueOf(AsyncRunner.DEFAULT_NO_THRS));
        map.put("common.runner.ttl", String.valueOf(AsyncRunner.DEFAULT_TASK_TIMEOUT));

        map.put("raw.parameters.page", "false");
        map.put("kredi.redirect.script", "");
        map.put("rest.users.allowed", "");
        map.put(UPGRADE_FLAG_30_04_2013, "false");

        // default configuration
        map.put("SIL.email.channel", "smtp-direct");
        map.put("SIL.Caching", "true");
        map.put("SIL.cache.size", "100");

        map.put("sil.enable.warnings", "false");

        return map;
    }

    /**
     * Builds new routine objects on each call; unregistration needs only their names, so a fresh
     * list serves both paths.
     */
    private List<Routine> additionalRoutines() {
        List<Routine> routines = new ArrayList<Routine>();
        routines.add(new RunnerLogRoutine("runnerLog"));
        routines.add(new GadgetInputRoutine("gadget_createInput", GadgetInputType.TEXT));
        routines.add(new GadgetTextareaRoutine("gadget_createTextArea"));
        routines.add(new GadgetMultiOptionsSingleSelectRoutine("gadget_createSelectList", GadgetInputType.SELECT_LIST));
        routines.add(new GadgetMultiOptionsSingleSelectRoutine("gadget_createRadioGroup", GadgetInputType.RADIO_GROUP));
        routines.add(new GadgetMultiOptionsMultiSelectRoutine("gadget_createMultiSelectList", GadgetInputType.MULTI_SELECT_LIST));
        routines.add(new GadgetMultiOptionsMultiSelectRoutine("gadget_createCheckboxGroup", GadgetInputType.CHECKBOX_GROUP));
        routines.add(new GadgetAutocompleteSingleSelectRoutine("gadget_createAutocompleteSingleSelect"));
        routines.add(new GadgetAutocompleteMultiSelectRoutine("gadget_createAutocompleteMultiSelect"));
        routines.add(new GadgetCheckboxRoutine("gadget_createSingleCheckbox"));
        routines.add(new GadgetDatePickerRoutine("gadget_createDatePicker"));
        routines.add(new GadgetDateTimePickerRoutine("gadget_createDateTimePicker"));
        routines.add(new GadgetUserPickerRoutine("gadget_createUserPicker"));
        routines.add(new GadgetMultiUserPickerRoutine("gadget_createMultiUserPicker"));
        routines.add(new GadgetGetMultiValuesRoutine("gadget_getMultiValues"));
        routines.add(new GadgetGetSingleValueRoutine("gadget_getSingleValue"));
        routines.add(new GadgetIsCheckedRoutine("gadget_isChecked"));
        routines.add(new GadgetGetDateValueRoutine("gadget_getDateValue"));
        routines.add(new GadgetGetMultiUserValuesRoutine("gadget_getMultiUserPickerValue"));
        return routines;
    }

    private void registerAdditionalSILStuff() {
        for (SILType type : structTypes) {
            // Each type is stored under its own base type id, which is also the key used to remove
            // it.
            TypeInst.registerStatic(type.getBaseTypeId(), type);
        }

        TypeInst.STRING.registerFieldAccessorFactory(stringIssueFieldAccessorFactory);

        // register the additional routines
        for (Routine r : additionalRoutines()) {
            RoutineRegistry.register(r);
        }
    }

    private void unregisterAdditionalSILStuff() {
        // unregister the additional routines
        for (Routine r : additionalRoutines()) {
            // Removal is by name, so the new instances from additionalRoutines() match the ones
            // registered at launch.
            RoutineRegistry.unregister(r.getName());
        }

        for (SILType type : structTypes) {
            TypeInst.unregisterStatic(type.getBaseTypeId());
        }

        TypeInst.STRING.unregisterFieldAccessorFactory(stringIssueFieldAccessorFactory);
    }

    private void startMailSenders() {
        // Both the direct sender and the Jira mail-queue sender are registered, and the configured
        // email channel decides between them.
        MailSenderRegistry.getInstance().registerSender(new DirectMailSender());
        MailSenderRegistry.getInstance().registerSender(new JiraQueueMailSender(ComponentAccessor.getMailQueue()));
    }

    /**
     * upgrade method that imports some properties from the jjupin plugin configuration, once
     */
    private void upgradeConfiguration29042013() {
        String s = PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, UPGRADE_FLAG_30_04_2013);
        // Boolean.valueOf gives false for null or any text other than "true" in any case, so a
        // missing flag starts the import.
        if (Boolean.valueOf(s)) {
            LOG.debug("Config update not necessary. Already done.");
            return;
        }
        // The finally block stores the flag even if an import throws, so the import is tried once
        // and not repeated on later launches.
        try {
            // import charset and caching settings from jjupin
            importConfigValue("jjupin", "Charset", "Charset");
            importConfigValue("jjupin", "SIL.Caching", "SIL.Caching");
            importConfigValue("jjupin", "SIL.cache.size", "SIL.cache.size");
        } finally {
            // mark the upgrade as done
            PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, UPGRADE_FLAG_30_04_2013, "true");
        }
    }

    private void importConfigValue(String plugin, String cfgName, String newCfgName) {
        // If any of the three names is missing or blank the call is skipped with a debug message.
        if (StringUtils.trim(plugin) == null || StringUtils.trim(cfgName) == null || StringUtils.trim(newCfgName) == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Cannot import >>%s<< from >>%s<< (to %s)", cfgName, plugin, newCfgName));
            }
            return;
        }
        try {
            PluginConfigurationService pcService = getPluginConfigurationService();
            long pluginId = pcService.getPluginId(plugin);
            // A plugin id of -1 means the source plugin is unknown, so there is nothing to copy.
            if (pluginId == -1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s is/was not installed. Nothing to upgrade", plugin));
                }
                return;
            }
            String val = pcService.getConfigurationValue(pluginId, cfgName);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Importing %s(%s) from %s as %s", cfgName, val, plugin, newCfgName));
            }
            // set the config property
            PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, newCfgName, val);
        } catch (Exception e) {
            // Any failure is logged as a warning and swallowed, so one bad key does not stop the
            // other imports or the launch.
            LOG.warn(String.format("Cannot import >>%s<< from >>%s<< (to %s)", cfgName, plugin, newCfgName), e);
        }
    }
}
