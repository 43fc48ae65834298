/*
 * Runs live-field configurations end to end against a running host. Class setup reads the routine
 * list out of the launcher bean by reflection, registers each routine, installs the delegating
 * JavaScript type registry, and creates projects LFA to LFD open to jira-users, with only LFA and
 * LFB in a shared category. Each test writes a SIL script under the home's silprograms folder,
 * adds a configuration for it over the REST endpoints and binds it, then replays a browser's calls
 * through Page and compares the script strings of the returned actions. Every configuration id
 * goes into configs so class teardown can unbind and delete them before stopping the host.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.json;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.dorrizo.jira.testing.HostFixture;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import host.jira.ProjectRoles;
import host.jira.Projects;

/**
 * Live fields through the host: configurations bound over /lfc and on the pages, and the calls a browser's
 * issue screen makes; the lf* routines and the JavaScript type registry are registered as JJupinLauncher's
 * launch (behind the licence check) registers them.
 */
public class LiveFieldsHostTest {

  private static final String J = "/rest/dorrizo/jjupin/latest/";
  private static final String LFC = J + "lfc/";
  /**
   * Loader of the launcher bean; plugin classes are loaded by name through it so reflection
   * reaches the same classes and static registries the plugin itself uses.
   */
  private static ClassLoader plugin;
  private static String sils;
  /**
   * Id of the "Live fields" category made in setup; tests bind configurations to it, and teardown
   * unbinds it.
   */
  private static long category;
  /**
   * Filled by bind with each configuration it adds, so teardown can delete every one; it is static
   * because JUnit makes a new instance per test.
   */
  private static final List<Long> configs = new ArrayList<Long>();

  @BeforeClass
  public static void registerRoutinesAndTypeRegistryAsTheLaunchDoes() throws Exception {
    Object launcher = host().getPlugin("com.dorrizo.jira.plugins.jjupin").getContext().getBean("jjupinLauncher");
    plugin = launcher.getClass().getClassLoader();
    // The routine list is a private field of the launcher, so it is opened with setAccessible
    // before being read.
    Field routines = launcher.getClass().getDeclaredField("routines");
    routines.setAccessible(true);
    for (Object routine : (List<?>) routines.get(launcher)) {
      plugin.loadClass("com.dorrizo.sil.lang.RoutineRegistry").getMethod("register", plugin.loadClass("com.dorrizo.sil.lang.Routine"))
          .invoke(null, routine);
    }
    // Without this registry in the holder, fields would not be mapped to their JavaScript types,
    // which the type-mapping test checks.
    Object registry = plugin.loadClass("com.dorrizo.jira.plugins.jjupin.livevalidator.JsFieldDescriptorRegistry$JJupinDelegatingLiveFieldTypeRegistry")
        .newInstance();
    holder().getClass().getMethod("setRegistry", plugin.loadClass("com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldTypeRegistry"))
        .invoke(holder(), registry);

    ProjectManager projects = ComponentAccessor.getProjectManager();
    ProjectRoles roles = (ProjectRoles) ComponentAccessor.getComponent(ProjectRoleManager.class);
    category = ((Projects) projects).addCategory("Live fields").getId();
    for (String key : new String[] { "LFA", "LFB", "LFC", "LFD" }) {
      Project p = projects.createProject("Live " + key, key, "", "admin", null, null, null);
      // Each project gets the default permission scheme and jira-users in every role, so the admin
      // calls below are allowed on all four.
      ComponentAccessor.getComponent(PermissionSchemeManager.class).addDefaultSchemeToProject(p);
      for (ProjectRole r : roles.getProjectRoles()) {
        roles.addGroupActor(r, p, "jira-users");
      }
      // Only "LFA" and "LFB" sort before "LFC", so the category holds exactly two projects, which
      // is why deleting a category-bound configuration reports 2 projects.
      if (key.compareTo("LFC") < 0) {
        projects.setProjectCategory(p, projects.getProjectCategoryObject(category));
      }
    }
    // Scripts are written here and configurations point at absolute paths under it.
    sils = new File(home(), "silprograms").getPath();
  }

  /** The next test class gets a host without the lf* routines, and without these configurations (the OfBiz store outlives a host). */
  @AfterClass
  public static void removeTheConfigurationsAndStopTheHost() throws Exception {
    // Bindings are removed first because deleteconfig refuses a configuration still in use; LFA
    // and LFC are the projects tests bind directly, LFB and LFD are reached only through the
    // category or not at all.
    call("POST", "admin", LFC + "removeCategory", "category", "" + category);
    call("POST", "admin", LFC + "removeProject", "project", "LFA");
    call("POST", "admin", LFC + "removeProject", "project", "LFC");
    for (Long id : configs) {
      call("POST", "admin", LFC + "deleteconfig", "id", "" + id);
    }
    HostFixture.stop();
  }

  @Test
  public void initPageAnswersTheActionsOfTheProjectsScript() throws Exception {
    bind("LFC", "init.sil", "lfHide(\"description\"); lfSet(\"summary\", \"Set on \" + argv[\"screen\"]);");
    String issue = runScript("admin", null, "return createIssue(\"LFC\", \"\", \"Bug\", \"Live\");").get(0);

    JsonNode page = new Page().lf("initPage", "{\"issueKey\":\"" + issue + "\",\"screen\":\"edit\"}");
    // Actions come back in the order the script called the routines, and the screen passed in the
    // request body reaches the script as argv["screen"].
    assertEquals("[hide('description', 'default'), setValue('summary', 'default', 'Set on edit', false)]", scripts(page));
    Long id = ComponentAccessor.getProjectManager().getProjectObjByKey("LFC").getId();
    // The project resource returns the id as a JSON string.
    assertEquals("{\"id\":\"" + id + "\",\"key\":\"LFC\",\"name\":\"Live LFC\"}", call("GET", "admin", J + "project/" + id)[1]);
  }

  @Test
  public void watchHookAnswersTheEventWithTheWatchedValues() throws Exception {
    write("watch.sil", "lfSet(\"description\", argv[\"summary\"] + \"/\" + argv[\"eventData\"] + \"/\" + argv[\"screen\"]);");
    write("instant.sil", "lfDisable(\"summary\");");
    // One watch on priority with its dependent field and events, plus an instant hook on summary;
    // each yields one descriptor on initPage.
    bind("LFC", "watching.sil", "lfWatch(\"priority\", {\"summary\"}, \"watch.sil\", {\"change\", \"blur\"}); lfInstantHook({\"summary\"}, \"instant.sil\");");
    Page page = new Page();
    JsonNode init = page.lf("initPage", "{\"project\":\"LFC\",\"screen\":\"create\"}");
    // The watch descriptor carries field, events and jsType; the instant-hook descriptor carries
    // only its dependent fields.
    assertEquals("[{\"dependentFields\":[{\"name\":\"summary\",\"originalName\":\"summary\",\"type\":\"default\"}],\"events\":[\"change\",\"blur\"],"
        + "\"field\":\"priority\",\"jsType\":\"default\"},{\"dependentFields\":[{\"name\":\"summary\",\"originalName\":\"summary\",\"type\":\"default\"}]}]",
        init.get("descriptors").toString());

    // The pageId from initPage identifies the live-field session; later calls must send it from
    // the same HTTP session.
    String pageId = "{\"pageId\":\"" + init.get("pageId").getTextValue() + "\",";
    // The watched value "Sum", the eventData array joined with "|" into "a|b", and the screen
    // "create" are all handed to watch.sil.
    assertEquals("[setValue('description', 'default', 'Sum/a|b/create', false)]", scripts(page.lf("event", pageId
        + "\"field\":\"priority\",\"event\":\"blur\",\"screen\":\"create\",\"watchedFieldsValues\":{\"summary\":\"Sum\"},\"eventData\":[\"a\",\"b\"]}")));
    // "focus" is not among the watched events, so no script runs and the answer has no actions.
    assertEquals("[]", scripts(page.lf("event", pageId + "\"field\":\"priority\",\"event\":\"focus\"}")));
    assertEquals("[disable('summary', 'default')]", scripts(page.lf("instantHook", pageId + "\"screen\":\"create\"}")));
    // A fresh Page has its own HTTP session, so the same pageId is not found there and the call
    // returns an error instead of actions.
    assertEquals("LiveField session not initialized", new Page().lf("event", pageId + "\"field\":\"priority\"}").get("error").getTextValue());
  }

  @Test
  public void hideAllExceptHidesTheOtherFieldsPanelsAndTheProjectsTabs() throws Exception {
    // The LFC screen has tabs Main and Extra; the "Other" screen's tab Elsewhere must not leak
    // into LFC's actions.
    runScript("admin", null, "createScreen(\"LFC: Live screen\", \"\"); addFieldToScreen(\"LFC: Live screen\", \"summary\", \"Main\");"
        + " addFieldToScreen(\"LFC: Live screen\", \"duedate\", \"Extra\"); createScreen(\"Other\", \"\"); addFieldToScreen(\"Other\", \"summary\", \"Elsewhere\");");
    bind("LFC", "except.sil", "lfHideAllExcept(\"summary\", \"Main\", \"details_panel\");");
    String issue = runScript("admin", null, "return createIssue(\"LFC\", \"\", \"Bug\", \"Except\");").get(0);

    // Checked by substring because the full action list depends on every field, panel and tab the
    // host knows.
    String actions = scripts(new Page().lf("initPage", "{\"issueKey\":\"" + issue + "\"}"));
    for (String a : new String[] { "show('summary'", "hide('description'", "show('details_panel'", "hide('people_panel'", "hide('comments_tab'",
        "showTab('Main')", "hideTab('Extra')" }) {
      assertTrue(a + " in " + actions, actions.contains(a));
    }
    assertFalse(actions, actions.contains("Elsewhere"));
  }

  @Test
  public void postFunctionsActionsWaitInTheSessionForTheNextPage() throws Exception {
    write("post.sil", "lfGlobalMessage(\"Started\", \"INFO\");");
    String issue = runScript("admin", null, "return createIssue(\"LFD\", \"\", \"Bug\", \"Post\");").get(0);
    runScript("admin", issue, "assignee = \"admin\";");
    WorkflowManager workflows = ComponentAccessor.getWorkflowManager();
    JiraWorkflow original = workflows.getWorkflow("jira");
    JiraWorkflow changed = workflows.getWorkflowClone("jira");
    FunctionDescriptor f = new FunctionDescriptor();
    f.setType("class");
    // A SIL post function that queues a global message; it is put first among the unconditional
    // result's post functions of action 4.
    f.getArgs().put("class.name", "com.dorrizo.jira.plugins.jjupin.sil.SilPostFunction");
    f.getArgs().put("silfilename", sils + "/post.sil");
    changed.getDescriptor().getAction(4).getUnconditionalResult().getPostFunctions().add(0, f);
    workflows.updateWorkflow(ComponentAccessor.getUserManager().getUserByName("admin"), changed);
    // The jira workflow is shared by every project, so finally puts the original back even when an
    // assertion fails.
    try {
      // Saves a KRedi script that transitions the issue passed in argv["issue"]; posting
      // KRedi.jspa below then runs it.
      call("POST", "admin", "/secure/admin/KRedi!saveConfig.jspa", "silscript", "autoTransition(\"Start Progress\", argv[\"issue\"]); return \"/\";");
      Page page = new Page();
      // Sent through the same Page client so the message queued during the transition is stored in
      // that browser's session.
      page.send(new PostMethod(host().getBaseUrl() + "/secure/KRedi.jspa?issue=" + issue));
      assertEquals("In Progress", ComponentAccessor.getIssueManager().getIssueObject(issue).getStatusObject().getName());

      // The first page load takes the waiting action out of the session; the second gets nothing,
      // so each action is delivered once.
      assertEquals("[showGlobalMessage('Started', 'info')]", scripts(page.lf("initPage", "{\"project\":\"LFD\"}")));
      assertEquals("[]", scripts(page.lf("initPage", "{\"project\":\"LFD\"}")));
    } finally {
      workflows.updateWorkflow(ComponentAccessor.getUserManager().getUserByName("admin"), original);
    }
  }

  @Test
  public void configurationBoundToACategoryReachesItsProjects() throws Exception {
    // No project given, so the configuration is bound only through the category below.
    long config = bind(null, "category.sil", "lfShow(\"environment\");");
    assertEquals("200", call("POST", "admin", LFC + "associateCategory", "configid", "" + config, "category", "" + category)[0]);

    Long b = ComponentAccessor.getProjectManager().getProjectObjByKey("LFB").getId();
    // The project is given by its numeric id here rather than its key, and LFB still gets the
    // category's configuration.
    assertEquals("[show('environment', 'default')]", scripts(new Page().lf("initPage", "{\"project\":\"" + b + "\"}")));
    // With configid 0 the check reports the category that already binds LFB.
    assertEquals("Live fields", json(call("GET", "admin", LFC + "checkProjectAssociation?configid=0&project=LFB")[1]).get("category").getTextValue());
    // LFA and LFB are both in the category, hence 2 projects and the refusal.
    assertEquals("Cannot delete configuration. It is being used in 2 project(s).",
        json(call("POST", "admin", LFC + "deleteconfig", "id", "" + config)[1]).get("error").getTextValue());
  }

  @Test
  public void pagesListTheConfigurationsAndBindAProject() throws Exception {
    long config = bind(null, "paged.sil", "");
    call("POST", "admin", LFC + "associateCategory", "configid", "" + config, "category", "" + category);
    long unbound = bind(null, "unbound.sil", "");
    // Binding LFC through the project configuration page; the answer page names the bound script.
    String bound = call("POST", "admin", "/secure/LFProjectConfigurationAction.jspa", "projectKey", "LFC", "config", "" + config)[1];
    assertTrue(bound, bound.contains("<b id=\"config\">paged.sil</b>"));
    // LFB already gets this configuration through the category, so a direct binding is refused.
    String refused = call("POST", "admin", "/secure/LFProjectConfigurationAction.jspa", "projectKey", "LFB", "config", "" + config)[1];
    assertTrue(refused, refused.contains("Cannot associate project 'LFB' to configuration 'paged.sil', as it is already associated"));

    String list = call("GET", "admin", "/secure/admin/LiveValidatorConfigs.jspa")[1];
    // Cuts out the configuration's table row, from its opening tag to the first "</tr>".
    String row = list.substring(list.indexOf("<tr id=\"config-" + config + "\">"));
    row = row.substring(0, row.indexOf("</tr>"));
    assertTrue(row, row.contains("value=\"LFC\">LFC") && row.contains("value=\"" + category + "\">Live fields"));
    String none = list.substring(list.indexOf("<tr id=\"config-" + unbound + "\">"));
    // The unbound configuration is listed after the bound one, and its row has no Remove control
    // since nothing is bound.
    assertTrue(none, list.indexOf(none) > list.indexOf(row) && !none.substring(0, none.indexOf("</tr>")).contains("Remove"));
    assertTrue(call("GET", "admin", "/secure/LFProjectConfigurationAction!default.jspa?projectKey=LFC")[1].contains("<option value=\"" + config + "\" selected>"));
  }

  @Test
  public void aDeletedConfigurationLetsGoOfItsCategory() throws Exception {
    // A fresh category, so the only binding on it is the one made and deleted here.
    String empty = "" + ((Projects) ComponentAccessor.getProjectManager()).addCategory("Live empty").getId();
    long gone = bind(null, "gone.sil", "");
    call("POST", "admin", LFC + "associateCategory", "configid", "" + gone, "category", empty);
    call("POST", "admin", LFC + "deleteconfig", "id", "" + gone);
    // After deletion the category is free again, so binding another configuration to it answers
    // 200.
    assertEquals("200", call("POST", "admin", LFC + "associateCategory", "configid", "" + bind(null, "next.sil", ""), "category", empty)[0]);
  }

  @Test
  public void executeJSSendsTheFileLineByLine() throws Exception {
    write("lines.js", "// a note\nalert(1);");
    bind("LFC", "js.sil", "lfExecuteJS(\"" + sils + "/lines.js\");");
    // Each line of the JavaScript file is sent with a "\n" after it, including the last.
    assertEquals("[// a note\nalert(1);\n]", scripts(new Page().lf("initPage", "{\"project\":\"LFC\"}")));
  }

  @Test
  public void projectsOwnBindingWinsOverItsCategorys() throws Exception {
    // LFA is in the category, so both configurations apply to it; the expected hide shows the
    // project binding is used.
    long config = bind(null, "category.sil", "lfShow(\"environment\");");
    call("POST", "admin", LFC + "associateCategory", "configid", "" + config, "category", "" + category);
    bind("LFA", "own.sil", "lfHide(\"environment\");");
    assertEquals("[hide('environment', 'default')]", scripts(new Page().lf("initPage", "{\"project\":\"LFA\"}")));
  }

  @Test
  public void fieldsMapToTheJavaScriptTypesOfTheirTypesAndOtherPluginsAddTheirs() throws Exception {
    runScript("admin", null, "createCustomField(\"Live select\", \"\", \"com.atlassian.jira.plugin.system.customfieldtypes:select\", \"\", {\"LFC\"}, {});");
    String id = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("Live select").getId();
    Class<?> type = plugin.loadClass("com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldType");
    // A proxy that answers "rating-js" to every method of the field type interface.
    Object rating = Proxy.newProxyInstance(plugin, new Class<?>[] { type }, (proxy, method, args) -> "rating-js");
    // Registered for the system field "resolution", standing in for a type another plugin adds.
    holder().getClass().getMethod("registerLiveFieldType", String.class, type).invoke(holder(), "resolution", rating);

    bind("LFC", "types.sil", "lfHide(\"Live select\"); lfHide(\"resolution\"); lfHide(\"duedate\");");
    // The custom field is addressed by its id and mapped to the select list type; duedate has no
    // special type and falls back to "default".
    assertEquals("[hide('" + id + "', 'select-list-cf'), hide('resolution', 'rating-js'), hide('duedate', 'default')]",
        scripts(new Page().lf("initPage", "{\"project\":\"LFC\"}")));
  }

  @Test
  public void redirectResolvesAKeyOrAPathAgainstTheBaseUrl() throws Exception {
    // "LFC" becomes a browse link, a path is joined to the base URL, an absolute URL is kept, and
    // "no url" yields no action.
    bind("LFC", "redirect.sil", "lfRedirect(\"LFC\"); lfRedirect(\"/secure/Dashboard.jspa\"); lfRedirect(\"no url\"); lfRedirect(\"http://127.0.0.1/x\");");
    String base = host().getBaseUrl();
    assertEquals("[window.location.replace('" + base + "/browse/LFC'), window.location.replace('" + base + "/secure/Dashboard.jspa'), "
        + "window.location.replace('http://127.0.0.1/x')]", scripts(new Page().lf("initPage", "{\"project\":\"LFC\"}")));
  }

  @Test
  public void bridgeLetsOtherPluginsKeepTheActionsOfTheirScripts() throws Exception {
    Class<?> store = plugin.loadClass("com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore");
    // The flag set through the bridge is read back from LocalReturnStore; finally clears it
    // because it is static and would affect later tests.
    plugin.loadClass("com.dorrizo.jira.commons.pluginbridge.LiveFieldsExternalOperations").getMethod("prohibitFlushing").invoke(null);
    try {
      assertTrue((Boolean) store.getMethod("isFlushingProhibited").invoke(null));
    } finally {
      store.getMethod("clearProhibitFlushingFlag").invoke(null);
    }
  }

  private static Object holder() throws Exception {
    return plugin.loadClass("com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldTypeRegistryHolder").getMethod("getInstance").invoke(null);
  }

  private static void write(String name, String script) throws Exception {
    Files.write(new File(sils, name).toPath(), script.getBytes(StandardCharsets.UTF_8));
  }

  /** Saves the script and adds a configuration running it, bound to the project if one is given; the configuration's id. */
  private static long bind(String project, String name, String script) throws Exception {
    write(name, script);
    // addconfig answers JSON carrying the new configuration's id.
    long id = json(call("POST", "admin", LFC + "addconfig", "name", name, "description", "", "silPath", sils + "/" + name)[1]).get("id").asLong();
    configs.add(id);
    if (project != null) {
      // The binding must succeed; otherwise the test fails here instead of at a later assertion.
      assertEquals("200", call("POST", "admin", LFC + "associateProject", "configid", "" + id, "project", project)[0]);
    }
    return id;
  }

  /**
   * path returns a missing node when there are no actions, so an answer without actions gives
   * "[]".
   */
  private static String scripts(JsonNode answer) {
    List<String> scripts = new ArrayList<String>();
    for (JsonNode a : answer.path("actions")) {
      scripts.add(a.get("script").getTextValue());
    }
    return scripts.toString();
  }

  /** An issue screen in a browser: its calls share one HTTP session. */
  private static class Page {
    /**
     * One client per Page keeps the host's session cookie, so every call of a Page shares one HTTP
     * session.
     */
    private final HttpClient client = new HttpClient();

    JsonNode lf(String path, String body) throws Exception {
      PostMethod post = new PostMethod(host().getBaseUrl() + J + "lf/" + path);
      post.setRequestEntity(new StringRequestEntity(body, "application/json", "UTF-8"));
      return json(send(post));
    }

    String send(HttpMethodBase method) throws Exception {
      // Basic authentication as admin is sent with every request.
      method.setRequestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
      client.executeMethod(method);
      return method.getResponseBodyAsString();
    }
  }
}
