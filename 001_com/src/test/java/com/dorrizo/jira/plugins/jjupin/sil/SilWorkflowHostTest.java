/*
 * Checks SIL conditions, validators and post functions on real workflow transitions in the test
 * host. Once for the class, it writes four small SIL programs to a temp folder, patches Jira's
 * default workflow XML so transitions call them, loads that file through the host's "workflows"
 * setting, creates a project whose roles include jira-users, and registers the live-field routines
 * by reflection. Tests create issues with SIL scripts through runScript, move them through the
 * issue service or autoTransition, and read status and fields back. The setting is cleared after
 * the class so later classes get the default workflow.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.jira.util.ErrorCollection;
import com.dorrizo.jira.testing.HostFixture;

import host.WorkflowModuleServlet;
import host.jira.ProjectRoles;
import host.jira.Workflows;
import webwork.action.ActionContext;

/**
 * SIL on workflow transitions through the host: a workflow file loaded by the host's "workflows" setting (as
 * jira.xml, the workflow every project uses until workflow schemes come) puts a SIL condition, validator and
 * post function on Start Progress, a SIL condition that does not parse on Reopen Issue and such a validator on
 * Close Issue; the live-field routines are registered as the launch (behind the licence check) registers them.
 */
public class SilWorkflowHostTest {

  /**
   * Plugin key used to reach the launcher bean, the workflow modules and the plugin's class
   * loader.
   */
  private static final String JJUPIN = "com.dorrizo.jira.plugins.jjupin";
  /**
   * Temp folder outside the SIL home that holds the programs and the patched jira.xml.
   * factorySavesTheEditedCodeInsideTheSilHomeOnly relies on it being outside.
   */
  private static File sils;

  @BeforeClass
  public static void loadTheSilWorkflow() throws Exception {
    sils = Files.createTempDirectory("sil-workflow").toFile();
    // The condition passes unless the environment field is "hold".
    write("check.sil", "return environment != \"hold\";");
    // An empty description fails the validator with "Describe it first", reported on the
    // description field.
    write("validate.sil", "if (description == \"\") { return false, \"description\", \"Describe it first\"; } return true;");
    // The comment line lets viewerListsTheSilFunctionsOfEachTransition find the program's text on
    // the view page. lfHide needs the routines registered at the end of this method.
    write("post.sil", "// Starts the work\nenvironment = \"started by SIL\"; lfHide(\"summary\");");
    // Does not parse; used for the Reopen Issue condition and the Close Issue validator.
    write("broken.sil", "return (;");
    String xml = new Scanner(Workflows.class.getResourceAsStream("jira-workflow.xml"), "UTF-8").useDelimiter("\\A").next();
    // Action 4 is Start Progress. Its first conditions element is replaced by an AND element that
    // starts with the SIL condition, so the conditions already there must also pass.
    xml = inAction(xml, 4, "<conditions>", "<conditions type=\"AND\">" + sil("condition", "SilCondition", "check"));
    // A validators block is put in front of action 4's results, because validators sit before
    // results within an action.
    xml = inAction(xml, 4, "<results>", "<validators>" + sil("validator", "SilValidator", "validate") + "</validators><results>");
    xml = inAction(xml, 4, "<post-functions>", "<post-functions>" + sil("function", "SilPostFunction", "post"));
    // Action 3 is Reopen Issue; the program that does not parse becomes its condition.
    xml = inAction(xml, 3, "<conditions>", "<conditions type=\"AND\">" + sil("condition", "SilCondition", "broken"));
    // Action 2 is Close Issue; the same program becomes its validator.
    xml = inAction(xml, 2, "<results>", "<validators>" + sil("validator", "SilValidator", "broken") + "</validators><results>");
    File file = new File(sils, "jira.xml");
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    // The host reads the file named by this setting as its jira workflow, which every project
    // uses.
    HostFixture.setting("workflows", file.getPath());
    Object launcher = host().getPlugin(JJUPIN).getContext().getBean("jjupinLauncher");
    Project p = ComponentAccessor.getProjectManager().createProject("SIL flow", "SWF", "", "admin", null, null, null);
    // The default permission scheme and the jira-users group in each role let the admin user
    // create, edit and transition issues in the project.
    ComponentAccessor.getComponent(PermissionSchemeManager.class).addDefaultSchemeToProject(p);
    ProjectRoles roles = (ProjectRoles) ComponentAccessor.getComponent(ProjectRoleManager.class);
    for (ProjectRole r : roles.getProjectRoles()) {
      roles.addGroupActor(r, p, "jira-users");
    }
    Class<?> registry = launcher.getClass().getClassLoader().loadClass("com.dorrizo.sil.lang.RoutineRegistry");
    java.lang.reflect.Field routines = launcher.getClass().getDeclaredField("routines");
    routines.setAccessible(true);
    for (Object routine : (List<?>) routines.get(launcher)) {
      // register's parameter type is looked up through the registry's own class loader, so
      // getMethod matches the plugin's Routine class and not another copy.
      registry.getMethod("register", registry.getClassLoader().loadClass("com.dorrizo.sil.lang.Routine")).invoke(null, routine);
    }
  }

  /** The next test class gets a host of its own, with Jira's default workflow. */
  @AfterClass
  public static void unloadTheWorkflow() {
    // null removes the setting.
    HostFixture.setting("workflows", null);
  }

  private static void write(String name, String code) throws Exception {
    Files.write(new File(sils, name).toPath(), code.getBytes(StandardCharsets.UTF_8));
  }

  private static String sil(String kind, String className, String program) {
    // Builds a class-type workflow element naming the jjupin class, the program name in silname
    // and its file in silfilename. For example, sil("condition", "SilCondition", "check") points
    // at check.sil in the temp folder.
    return "<" + kind + " type=\"class\"><arg name=\"class.name\">com.dorrizo.jira.plugins.jjupin.sil." + className + "</arg><arg name=\"silname\">"
        + program + "</arg><arg name=\"silfilename\">" + new File(sils, program + ".sil").getPath() + "</arg></" + kind + ">";
  }

  /** The workflow's text with the first marker after the start of the action replaced. */
  private static String inAction(String xml, int action, String marker, String replacement) {
    // The marker is searched for from the start of the given action's element, so an earlier
    // action's identical marker is skipped.
    int at = xml.indexOf(marker, xml.indexOf("<action id=\"" + action + "\""));
    return xml.substring(0, at) + replacement + xml.substring(at + marker.length());
  }

  private static String newIssue(String fields) throws Exception {
    // createIssue returns the new key as its first value.
    String key = runScript("admin", null, "return createIssue(\"SWF\", \"\", \"Task\", \"Work\");").get(0);
    // The issue gets assigned to admin before the caller's field assignments run as SIL in the
    // issue's context.
    runScript("admin", key, "assignee = \"admin\"; " + fields);
    return key;
  }

  private static String status(String key) {
    return ComponentAccessor.getIssueManager().getIssueObject(key).getStatusObject().getName();
  }

  /** Start Progress through the issue service, as Jira's transition page runs it; its errors. */
  private static ErrorCollection startProgress(String key) {
    IssueService service = ComponentAccessor.getComponent(IssueService.class);
    User admin = ComponentAccessor.getUserManager().getUserByName("admin").getDirectoryUser();
    IssueService.TransitionValidationResult valid = service.validateTransition(admin,
        ComponentAccessor.getIssueManager().getIssueObject(key).getId(), 4, null);
    // The transition runs only after validation succeeds. Either way the errors returned are the
    // ones from the step that ran last, so a validator's error can appear here.
    return valid.isValid() ? service.transition(admin, valid).getErrorCollection() : valid.getErrorCollection();
  }

  @Test
  public void conditionHidesTheTransitionUntilItPasses() throws Exception {
    String key = newIssue("environment = \"hold\";");
    // Available transitions come back joined by "|". With environment "hold", Start Progress is
    // missing.
    assertEquals("Resolve Issue|Close Issue", runScript("admin", key, "return getAvailableTransitions(key);").get(0));
    // autoTransition leaves the issue Open while the condition fails.
    runScript("admin", key, "autoTransition(\"Start Progress\", key);");
    assertEquals("Open", status(key));
    runScript("admin", key, "environment = \"\";");
    // Clearing the environment makes Start Progress available again.
    assertEquals("Start Progress|Resolve Issue|Close Issue", runScript("admin", key, "return getAvailableTransitions(key);").get(0));
  }

  @Test
  public void validatorStopsTheTransitionWithItsFieldError() throws Exception {
    ErrorCollection errors = startProgress(newIssue(""));
    // The validator's second and third return values become a field error keyed by "description"
    // and also appear among the general messages.
    assertEquals("Describe it first", errors.getErrors().get("description"));
    assertTrue(errors.getErrorMessages().contains("Describe it first"));
  }

  @Test
  public void postFunctionChangesAreSavedAndItsLiveFieldActionsStashed() throws Exception {
    String key = newIssue("description = \"The plan\";");
    final Map<String, Object> attributes = new HashMap<String, Object>();
    // A proxy session backed by a map. Only setAttribute and getAttribute do anything; every other
    // method returns null.
    final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
        (proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1])
            : method.getName().equals("getAttribute") ? attributes.get(args[0]) : null);
    // A proxy request whose getSession returns that session is placed in the action context, where
    // the post function finds a session to stash its live-field actions in.
    ActionContext.setContext((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getSession") ? session : null), null);
    try {
      assertFalse(startProgress(key).hasAnyErrors());
    } finally {
      // The context is reset even on failure, so later tests do not see the proxy request.
      ActionContext.setContext(null, null);
    }
    assertEquals("In Progress", status(key));
    // The post function's field assignment is stored with the issue.
    assertEquals("started by SIL", ComponentAccessor.getIssueManager().getIssueObject(key).getEnvironment());
    Class<?> store = host().getPlugin(JJUPIN).getClassLoader().loadClass("com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore");
    // lfHide("summary") left one action in the session; its field is "summary".
    Object stashed = ((List<?>) store.getMethod("getActions", HttpSession.class).invoke(null, session)).get(0);
    assertEquals("summary", stashed.getClass().getMethod("getField").invoke(stashed));
  }

  @Test
  public void programThatDoesNotParseFailsTheConditionAndTheValidator() throws Exception {
    String key = newIssue("");
    // Resolve Issue carries no SIL here, so it moves the issue to Resolved.
    runScript("admin", key, "autoTransition(\"Resolve Issue\", key);");
    assertEquals("Resolved", status(key));
    // The Reopen condition program does not parse, so the condition fails and the transition is
    // hidden.
    assertFalse(runScript("admin", key, "return getAvailableTransitions(key);").get(0).contains("Reopen Issue"));

    IssueService service = ComponentAccessor.getComponent(IssueService.class);
    User admin = ComponentAccessor.getUserManager().getUserByName("admin").getDirectoryUser();
    IssueService.TransitionValidationResult close = service.validateTransition(admin,
        ComponentAccessor.getIssueManager().getIssueObject(newIssue("")).getId(), 2, null);
    // Close Issue's validator program does not parse; the error message marks the failing spot
    // with ">>broken<<".
    assertTrue(service.transition(admin, close).getErrorCollection().getErrorMessages().toString().contains(">>broken<<"));
  }

  @Test
  public void factorySavesTheEditedCodeInsideTheSilHomeOnly() throws Exception {
    // Gets the workflow plugin factory behind the plugin's sil-function module, as the host's
    // workflow module servlet builds it.
    WorkflowPluginFactory factory = WorkflowModuleServlet.factory(host().getPlugin(JJUPIN), "sil-function");
    File folder = new File(home(), "silprograms/flow");
    folder.mkdirs();
    // With updopt "edit", the code is saved in silpath under the name with spaces removed: "Set
    // env" becomes Setenv.sil, while silname keeps "Set env".
    Map<String, ?> args = factory.getDescriptorParams(form("updopt", "edit", "silname", "Set env", "silcode", "environment = 1;",
        "silpath", folder.getPath()));
    File saved = new File(folder, "Setenv.sil");
    assertEquals("Set env|" + saved.getPath(), args.get("silname") + "|" + args.get("silfilename"));
    assertEquals("environment = 1;", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    // With updopt "reuse", the name is taken from the chosen file's name without ".sil".
    assertEquals("Setenv", factory.getDescriptorParams(form("updopt", "reuse", "silfile", saved.getPath())).get("silname"));
    try {
      // The temp folder lies outside the SIL home, so the save is refused with a RuntimeException
      // and no file is written.
      factory.getDescriptorParams(form("updopt", "edit", "silname", "Outside", "silcode", "return 1;", "silpath", sils.getPath()));
      fail("saved outside the SIL home");
    } catch (RuntimeException e) {
      assertFalse(new File(sils, "Outside.sil").exists());
    }
  }

  private static Map<String, Object> form(String... fields) {
    // Turns name/value pairs into a map of one-element String arrays, the shape of request
    // parameters the factory reads.
    Map<String, Object> form = new HashMap<String, Object>();
    for (int i = 0; i < fields.length; i += 2) {
      form.put(fields[i], new String[] { fields[i + 1] });
    }
    return form;
  }

  @Test
  public void viewerListsTheSilFunctionsOfEachTransition() throws Exception {
    // A draft of the jira workflow is made so the viewer page shows "jira (Draft)".
    ComponentAccessor.getWorkflowManager().createDraftWorkflow(null, "jira");
    String page = call("GET", "admin", "/secure/KWFViewer.jspa?workflowId=jira")[1];
    assertTrue(page, page.contains("SIL Condition <b>check</b>") && page.contains("SIL Validator <b>validate</b>")
        && page.contains("SIL Post Function <b>post</b>") && page.contains("jira (Draft)"));
    runScript("admin", null, "createProject(\"VIEW\", \"Viewed\", \"\", \"admin\", \"\", \"\", false, 0);");
    // With a projectId, the viewer also lists the project's create screens and the fields on each
    // tab.
    String screens = call("GET", "admin", "/secure/KWFViewer.jspa?workflowId=jira&projectId=" + ComponentAccessor.getProjectManager().getProjectObjByKey("VIEW").getId())[1];
    assertTrue(screens, screens.contains("<h2>Create screens: Default Screen") && screens.contains("Task, Improvement: <b>Field Tab</b> Summary Issue Type"));

    String module = "/secure/admin/workflows/WorkflowModule.jspa?module=" + JJUPIN + ":";
    // The view resource of the Start Progress post function shows the program text, including its
    // comment line.
    assertTrue(call("GET", "admin", module + "sil-function&resource=view&workflow=jira&action=4")[1].contains("// Starts the work"));
    // The edit page of the Close Issue validator reports that the program has errors.
    assertTrue(call("GET", "admin", module + "sil-validator&resource=edit-parameters&workflow=jira&action=2")[1].contains("has errors"));
  }
}
