/*
 * Wires the SIL plugin into the host at start and takes it out again at stop, on top of the
 * licensed launcher base class. The constructor builds the list of live-field routines once.
 * doAtLaunch registers those routines, installs SIL file trees under three keys, and warms the
 * "silprog" tree on a background thread. It then adds the usage provider, syncs the listener,
 * refreshes the SIL services, installs a live-field type registry and runs the startup script.
 * doAtStop undoes these steps, restoring the default trees and shutting down the async runner.
 * getConfigurationValues runs a workflow upgrade and then returns the default settings.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ListenerException;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldTypeRegistry;
import com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldTypeRegistryHolder;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.jira.commons.usage.UsageService;
import com.dorrizo.jira.plugins.commons.admin.CommonsLauncher;
import com.dorrizo.jira.plugins.commons.rest.io.DirectoriesOnlyFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.ReadOnlyFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilOnlyFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.jira.plugins.jjupin.listener.SilListenerController;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldActionType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.JsFieldDescriptorRegistry;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.HideFieldMessageRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldActionRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldAllowRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldExecuteJSRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldHideAllExceptRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldInstantHookRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldMessageRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldRedirectRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldRefreshScreenRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldRestrictRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldSetValueRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldShowAllRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.LiveFieldWatchRoutine;
import com.dorrizo.jira.plugins.jjupin.livevalidator.routines.ShowFieldMessageRoutine;
import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScriptService;
import com.dorrizo.jira.plugins.jjupin.threading.AsyncJJupinRunner;
import com.dorrizo.jira.plugins.jjupin.ui.rest.admin.DualStateSilFileTree;
import com.dorrizo.jira.plugins.jjupin.ui.rest.admin.SilContentFileTree;
import com.dorrizo.jira.plugins.jjupin.usage.JJupinUsageProvider;
import com.dorrizo.jira.plugins.warden.LicensedPluginLauncher;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.Routine;
import com.dorrizo.sil.lang.RoutineRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JJupinLauncher extends LicensedPluginLauncher {

	private static final Log LOG = LogFactory.getLog(JJupinLauncher.class);

	public static final String JJUPIN_NAME = "jjupin";
	public static final String JJUPIN_KEY = "com.dorrizo.jira.plugins.jjupin";

	/**
	 * Built once in the constructor and not changed afterwards. doAtLaunch registers these
	 * instances and doAtStop unregisters the same instances.
	 */
	private final ArrayList<Routine> routines;
	private UsageService usageService;
	private JJupinUsageProvider jjupinUsageProvider;
	private SilListenerController listenerController;
	private ServiceSilScriptService silScriptService;
	
	public JJupinLauncher(EventPublisher eventPublisher,
			PluginConfigurationService pluginConfigurationService,
			UsageService usageService,
			JJupinUsageProvider jjupinUsageProvider,
			SilListenerController listenerController,
			ServiceSilScriptService silScriptService) {
		super(eventPublisher, pluginConfigurationService);
		this.usageService = usageService;
		this.jjupinUsageProvider = jjupinUsageProvider;
		this.listenerController = listenerController;
		this.silScriptService = silScriptService;
		
		// Each routine pairs the name a SIL script calls with its implementation. The field
		// actions share one class and differ only by FieldActionType. A routine added here is
		// registered at launch and unregistered at stop with no other change.
		routines = new ArrayList<Routine>();
		routines.add(new LiveFieldActionRoutine("lfHide", FieldActionType.HIDE));
		routines.add(new LiveFieldActionRoutine("lfShow", FieldActionType.SHOW));
		routines.add(new LiveFieldActionRoutine("lfDisable",
				FieldActionType.DISABLE));
		routines.add(new LiveFieldActionRoutine("lfEnable", FieldActionType.ENABLE));
		routines.add(new LiveFieldActionRoutine("lfHideTab", FieldActionType.HIDE_TAB));
		routines.add(new LiveFieldActionRoutine("lfShowTab", FieldActionType.SHOW_TAB));
		routines.add(new LiveFieldActionRoutine("lfDisableTab",
				FieldActionType.DISABLE_TAB));
		routines.add(new LiveFieldActionRoutine("lfEnableTab", FieldActionType.ENABLE_TAB));
		routines.add(new LiveFieldWatchRoutine("lfWatch"));
		routines.add(new LiveFieldMessageRoutine("lfGlobalMessage", FieldActionType.GLOBAL_MESSAGE));
		routines.add(new LiveFieldMessageRoutine("lfDialogMessage", FieldActionType.DIALOG_MESSAGE));
		routines.add(new ShowFieldMessageRoutine("lfShowFieldMessage"));
		routines.add(new HideFieldMessageRoutine("lfHideFieldMessage"));
		routines.add(new LiveFieldSetValueRoutine("lfSet"));
		routines.add(new LiveFieldExecuteJSRoutine("lfExecuteJS"));
		routines.add(new LiveFieldRestrictRoutine("lfRestrictSelectOptions"));
		routines.add(new LiveFieldAllowRoutine("lfAllowSelectOptions"));
		routines.add(new LiveFieldRefreshScreenRoutine("lfRefreshScreen"));
		routines.add(new LiveFieldInstantHookRoutine("lfInstantHook"));
		routines.add(new LiveFieldRedirectRoutine("lfRedirect"));
		routines.add(new LiveFieldHideAllExceptRoutine("lfHideAllExcept"));
		routines.add(new LiveFieldShowAllRoutine("lfShowAll"));
	}

	@Override
	public String getPluginName() {
		return JJUPIN_NAME;
	}

	@Override
	public Map<String, String> getConfigurationValues() {
		// deal with version related config upgrades
		UpgradeWorkflow_04082011 wfu = new UpgradeWorkflow_04082011();
		// The upgrade runs every time the defaults are requested, before the map is built.
		wfu.doUpgrade();
		
		// The async values use the units that SilConfiguration converts: TTL in hours,
		// CkptInterval in minutes. The pool size 3, TTL 1 and interval 5 match the fallbacks
		// SilConfiguration passes when it parses these keys.
		final Map<String, String> config = new HashMap<String, String>();

		// plugin default sil configuration
		config.put("Default Program Name", "?unnamed SIL?");
		config.put(
				"Default comment",
				"Start your programs with code comments, this way it will show here (max 3 lines)");
		config.put("Default filename", "unnamed");
		config.put("Default directory", "silprograms");
		config.put("WSEnabled", "false");
		config.put("WSRunAs", "");

		// async runner configuration for sil
		config.put("Async Thread Pool", "3");
		// time unit: hours
		config.put("TTL", "1");
		// time unit: minutes
		config.put("CkptInterval", "5");

		// below values are common for all sil runners (async runner
		// included)
		config.put("Charset", "");
		// startup script name (full path to the file or <empty>)
		// it will be executed on launch.
		config.put("Startup Script", "");

		config.put("SIL.Warnings", "false");
		config.put("SIL.Caching", "false");
		config.put("SIL.cache.size", "100");
		// marker value for the sil listener enablement upgrade
		config.put("sil.listener.enabled", "needs.upgrade");
		
		return config;
	}

	@Override
	public String getPluginKey() {
		return JJUPIN_KEY;
	}

	@Override
	protected Option<PluginLicense> getAtlassianLicense() {
		return AtlassianLicensingSupport.getLicense();
	}

	@Override
	protected String getLicensePagePath() {
		return "/plugins/servlet/dorrizo/licenses/jjupin";
	}

	@Override
	public void doAtLaunch() {
		// The base launcher's launch steps run before any of this plugin's setup, and doAtStop
		// calls the base stop last.
		super.doAtLaunch();
		// initalize executors
		AsyncJJupinRunner.init();

		for (Routine r : routines)
			RoutineRegistry.register(r);
		
		// One content tree backs all three registered views, so they show the same files.
		// "sildirectory" keeps only directories, and "silgadget" is read-only and then limited to
		// SIL files.
		SilFileTree silFileTree = new SilContentFileTree();
		// register tree modifiers for sil filetree queries
		TreeManager.addTree("silprog", new DualStateSilFileTree(silFileTree));
		TreeManager.addTree("sildirectory", new DirectoriesOnlyFileTree(
				silFileTree));
		TreeManager.addTree("silgadget", new SilOnlyFileTree(
				new ReadOnlyFileTree(silFileTree)));

		// bulding file list is rather expensive op, let's do it in background
		new Thread() {
			@Override
			public void run() {
				try {
					TreeManager.getTree("silprog").getTree();
				} catch (Throwable e) {
					// do nothing,
				}
			}
		}.start();

		// register plugin usage provider
		usageService.addProvider(jjupinUsageProvider);

		// initialize listener
		try {
			// A sync failure is only logged as a warning, and launch goes on with the services,
			// the registry and the startup script.
			listenerController.sync();
		} catch (ListenerException e) {
			LOG.warn("Could not enable SIL Listener. "
					+ "You may want to try this action manually", e);
		}

		// refresh the configured SIL services
		silScriptService.refreshServices();
		
		// Placed in a shared holder; doAtStop sets the holder back to null.
		LiveFieldTypeRegistry registry = new JsFieldDescriptorRegistry.JJupinDelegatingLiveFieldTypeRegistry();
		LiveFieldTypeRegistryHolder.getInstance().setRegistry(registry);

		// Runs last and synchronously, after routines, trees, listener and services are in place.
		// Its own failures are caught inside, so they cannot break the launch.
		runStartupScript();
	}

	@Override
	public void doAtStop() {
		// Reverses the setRegistry call made in doAtLaunch.
		LiveFieldTypeRegistryHolder.getInstance().setRegistry(null);
		try {
			// As at launch, a listener failure is only logged, and the rest of the teardown still
			// runs.
			listenerController.disableSilent();
		} catch (ListenerException e) {
			LOG.warn("Could not disable SIL Listener.", e);
		}
		
		// Unregisters exactly the instances registered in doAtLaunch, which is why the list is
		// kept as a field.
		for (Routine r : routines)
			RoutineRegistry.unregister(r);

		// restore the default sil trees
		TreeManager.addTree("silprog", CommonsLauncher.DEFAULT_SIL_TREE);
		// Uses the same three keys and the same wrapper stacks as doAtLaunch, but around
		// CommonsLauncher.DEFAULT_SIL_TREE instead of the plugin's content tree.
		TreeManager.addTree("sildirectory",
				new DirectoriesOnlyFileTree(CommonsLauncher.DEFAULT_SIL_TREE));
		TreeManager.addTree("silgadget", new SilOnlyFileTree(
				new ReadOnlyFileTree(CommonsLauncher.DEFAULT_SIL_TREE)));

		// call quasi-destructor on the thread pool
		AsyncJJupinRunner.shutdown();
		// The provider added in doAtLaunch is removed before the base stop, which mirrors the
		// launch order.
		usageService.removeProvider(jjupinUsageProvider);
		super.doAtStop();
	}

	/**
	 * Starts the script (if any) configured by admin in plugin configuration
	 * page. Startup scripts are executed synchronously.
	 */
	private void runStartupScript() {
		try {
			// A null value skips the script. A path that is a directory, missing or unreadable
			// fails the isFile/canRead check, and nothing runs and nothing is logged.
			String ss = StringUtils.trim(SilConfiguration.getStartupScript());
			if (ss != null) {
				File sourceToRun = new File(ss);
				if (sourceToRun.isFile() && sourceToRun.canRead()) {
					LOG.info(String.format(
							"Starting execution of the startup script >>%s<<",
							sourceToRun.getAbsolutePath()));
					// The runner is rooted at the SIL home directory and given no issue. Its
					// program name, "sil-startup-script", is the name that identifies the run.
					UnifiedSilRunner runner = new UnifiedSilRunner(
							SilConfigurationProvider.getSilHomeDirectory(),
							false);
					runner.interpret(null, "sil-startup-script",
							sourceToRun, null);
					// A null result array is logged as "-".
					String[] results = runner.getResultsAsStrings();
					LOG.info("Startup script finished, results are:"
							+ (results != null ? Arrays.toString(results)
									: "-"));
				}
			}
		} catch (Throwable t) {
			// Catching Throwable keeps a failing script from propagating out of doAtLaunch.
			LOG.error("Failed to run the startup script, error follows", t);
		}
	}
}
