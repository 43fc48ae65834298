/*
 * Checks the jjupin plugin inside the test host alongside the commons plugin. A log handler
 * captures the licence check's messages at start. The tests then confirm the launch was stopped,
 * run the launch steps by hand through reflection on the plugin's own classes (routine
 * registration, the startup script, the configuration upgrades), and check what each step changes.
 * Classes are loaded through the launcher bean's class loader, so the calls reach the same static
 * state the plugin uses.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.dorrizo.jira.testing.HostFixture;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import host.jira.Workflows;

/**
 * The jjupin plugin in the host beside the commons plugin: its start, stopped by the licence check, and
 * the launch steps behind the check run as the tests' beginning, by the plugin's own classes.
 */
public class JJupinPluginHostTest {

  /**
   * Plugin key used to look up the plugin and its Spring beans in the host.
   */
  private static final String JJUPIN = "com.dorrizo.jira.plugins.jjupin";
  /**
   * Collects every message logged by the launcher logger. It is filled at the host's start and
   * read by startsStoppedByTheLicenceCheckAndStopUndoesTheLaunch.
   */
  private static final List<String> LICENCE_LOG = new ArrayList<String>();
  /**
   * The logger is held in a static field because java.util.logging keeps loggers only weakly.
   * Without a strong reference, the logger and its added handler could be collected before the
   * host starts.
   */
  private static final Logger LICENCE_LOGGER = Logger.getLogger("com.dorrizo.jira.plugins.warden.LicensedPluginLauncher");

  @BeforeClass
  public static void listenToTheLicenceCheck() {
    HostFixture.stop(); // the check logs at the host's start: a test class before this one may have started it
    // The handler records only the message text. flush and close have nothing to do.
    LICENCE_LOGGER.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        LICENCE_LOG.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    // a host an earlier test class started logged its licence check before this handler listened
    HostFixture.stop();
  }

  @Test
  public void startsStoppedByTheLicenceCheckAndStopUndoesTheLaunch() throws Exception {
    // Looking up the launcher makes the host start if no earlier test class left it running, which
    // triggers the logged licence check.
    Object launcher = launcher();
    assertNotNull(host().getPlugin("com.dorrizo.jira.plugins.commons"));
    // The licence check's log names the jjupin licence page, showing the check ran and stopped the
    // launch.
    assertTrue(LICENCE_LOG.toString(), LICENCE_LOG.toString().contains("/plugins/servlet/dorrizo/licenses/jjupin"));
    // Configuration values can be read even though the launch was stopped.
    assertEquals("3", configValue("Async Thread Pool"));
    assertTrue(call("GET", "admin", "/rest/dorrizo/jjupin/latest/listener/status")[1].contains("<enabled>false</enabled>"));
    String keywords = call("GET", "admin", "/rest/dorrizo/commons/latest/ace/keywords")[1];
    // Before the routines are registered, the editor keyword list has no lfHide entry.
    assertFalse(keywords.contains("\"lfHide("));

    // behind the check: the routines, as doAtLaunch registers them
    Class<?> registry = launcher.getClass().getClassLoader().loadClass("com.dorrizo.sil.lang.RoutineRegistry");
    // routines is the launcher's private list. Each entry is passed to the static
    // RoutineRegistry.register, as doAtLaunch would do, with a null target because the method is
    // static.
    for (Object routine : (List<?>) field(launcher, "routines")) {
      invoke(registry, null, "register", routine);
    }
    // After registration, the commons keyword list offers lfHide, so the registry is shared across
    // the two plugins.
    assertTrue(call("GET", "admin", "/rest/dorrizo/commons/latest/ace/keywords")[1].contains("\"lfHide("));

    HostFixture.stop();
    // Stopping the host removes the registered routine again, which shows stop undoes what the
    // launch registered.
    assertFalse((Boolean) invoke(registry, null, "exists", "lfHide"));
  }

  @Test
  public void startupScriptNamedInTheConfigurationRuns() throws Exception {
    File out = new File(home(), "started.txt");
    File script = new File(home(), "silprograms/startup.sil");
    // The script writes "started" to a file. The assertion below expects "started\n", so
    // printInFile ends the text with a newline.
    Files.write(script.toPath(), ("printInFile(\"" + out.getPath() + "\", \"started\");").getBytes(StandardCharsets.UTF_8));
    Object launcher = launcher();
    Class<?> configuration = launcher.getClass().getClassLoader().loadClass("com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration");
    // Configuration values are keyed by the launcher's class plus a name, so the same class must
    // be passed here as the plugin uses when reading.
    invoke(configuration, null, "setConfigValue", launcher.getClass(), "Startup Script", script.getPath());

    // The launch is stopped by the licence check, so runStartupScript is called directly to run
    // the script named in the configuration.
    invoke(launcher.getClass(), launcher, "runStartupScript");
    assertEquals("started\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void workflowUpgradeRenamesTheOldSilClasses() throws Exception {
    // Old class-name prefix. Only names that begin with it should be rewritten to the jjupin
    // package.
    String old = "com.dorrizo.jira.plugins.sil.Sil";
    String xml = "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
        + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\"><workflow><initial-actions><action id='1' name='Create'>"
        + "<restrict-to><conditions type='AND'><condition type='class'><arg name='class.name'>" + old + "Condition</arg></condition>"
        + "<condition type='class'><arg name='class.name'>other.Condition</arg></condition></conditions></restrict-to>"
        + "<validators><validator type='class'><arg name='class.name'>" + old + "Validator</arg></validator></validators>"
        + "<results><unconditional-result old-status='null' status='open' step='1'><post-functions><function type='class'>"
        + "<arg name='class.name'>" + old + "PostFunction</arg></function></post-functions></unconditional-result></results>"
        + "</action></initial-actions><steps><step id='1' name='Open'/></steps></workflow>";
    WorkflowDescriptor descriptor = WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    Object launcher = launcher();
    // The workflow is added through the host's Workflows implementation, so the upgrade finds it
    // among the stored workflows.
    JiraWorkflow added = ((Workflows) ComponentAccessor.getWorkflowManager()).addWorkflow("Old SIL", descriptor);
    // Reading the configuration values triggers the workflow rename upgrade; this test relies on
    // that side effect.
    invoke(launcher.getClass(), launcher, "getConfigurationValues");

    JiraWorkflow saved = ComponentAccessor.getWorkflowManager().getWorkflow("Old SIL");
    // A different object means the upgrade saved a new copy of the workflow rather than editing
    // the added one in place.
    assertNotSame(added, saved);
    List<ActionDescriptor> actions = saved.getDescriptor().getInitialActions();
    ActionDescriptor action = actions.get(0);
    List<?> conditions = ((ConditionsDescriptor) action.getRestriction().getConditions().get(0)).getConditions();
    String jjupin = "com.dorrizo.jira.plugins.jjupin.sil.Sil";
    assertEquals(jjupin + "Condition", ((ConditionDescriptor) conditions.get(0)).getArgs().get("class.name"));
    // A condition class outside the old prefix keeps its name, so only matching entries are
    // renamed.
    assertEquals("other.Condition", ((ConditionDescriptor) conditions.get(1)).getArgs().get("class.name"));
    assertEquals(jjupin + "Validator", ((ValidatorDescriptor) action.getValidators().get(0)).getArgs().get("class.name"));
    assertEquals(jjupin + "PostFunction", ((FunctionDescriptor) action.getUnconditionalResult().getPostFunctions().get(0)).getArgs().get("class.name"));
  }

  @Test
  public void customFieldMappingUpgradeWritesDescriptorKeys() throws Exception {
    File mapping = new File(home(), "kepler/cfmapping.properties");
    mapping.getParentFile().mkdirs();
    Properties before = new Properties();
    // The upgrade maps class-style values to descriptor keys: IssueVariable$2 becomes
    // sil.adapters.cf.string, IssueVariable$21 becomes sil.adapters.cf.default, and a value that
    // is already a key (customfield_10002) is left as it is.
    before.setProperty("customfield_10000", "com.dorrizo.jira.commons.ivm.IssueVariable$2");
    before.setProperty("customfield_10001", "com.dorrizo.jira.commons.ivm.IssueVariable$21");
    before.setProperty("customfield_10002", "sil.adapters.cf.date");
    try (OutputStream o = new FileOutputStream(mapping)) {
      before.store(o, null);
    }

    ((PluginUpgradeTask) host().getPlugin(JJUPIN).getContext().getBean("cfDescriptorKeysUpgradeTask")).doUpgrade();
    Properties after = new Properties();
    try (InputStream in = new FileInputStream(mapping)) {
      after.load(in);
    }
    assertEquals("sil.adapters.cf.string", after.getProperty("customfield_10000"));
    assertEquals("sil.adapters.cf.default", after.getProperty("customfield_10001"));
    assertEquals("sil.adapters.cf.date", after.getProperty("customfield_10002"));
  }

  private static Object launcher() throws Exception {
    // The launcher bean is fetched from the plugin's Spring context, so it belongs to the plugin's
    // class loader.
    return host().getPlugin(JJUPIN).getContext().getBean("jjupinLauncher");
  }

  private static String configValue(String name) throws Exception {
    Object launcher = launcher();
    Class<?> configuration = launcher.getClass().getClassLoader().loadClass("com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration");
    // getConfigValue is static, hence the null target; it takes the owning class and the value's
    // name.
    return (String) configuration.getMethod("getConfigValue", Class.class, String.class).invoke(null, launcher.getClass(), name);
  }

  /** Calls the named method (of the class or its superclasses, private ones too) with these arguments. */
  private static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
    // Walks from the given class up through its superclasses and calls the first declared method
    // with a matching name and argument count. Parameter types are not compared, so the arguments
    // must suit that first match. A null target is used for static methods.
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Method m : k.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    // Reached only when no class in the chain declares such a method.
    throw new NoSuchMethodException(name);
  }

  private static Object field(Object target, String name) throws Exception {
    // Only fields declared on the object's own runtime class are found, not inherited ones.
    java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }
}
