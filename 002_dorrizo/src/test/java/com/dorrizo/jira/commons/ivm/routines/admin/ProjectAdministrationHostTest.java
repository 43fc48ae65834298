/*
 * Checks the script routines for administering projects: creating and updating projects, versions
 * and components, reading and setting a project's schemes, building screens, putting a screen on a
 * workflow transition, creating custom fields with aliases, and reindexing and clearing caches.
 * Every script runs as admin through HostFixture.runScript and its return values are compared by
 * position; several tests then look into the host through ComponentAccessor to confirm that the
 * script's change really landed. Class-level setup adds a user, a project category and one named
 * scheme of each kind for the scheme tests to switch to, and Events records version and cache
 * events while a test has it registered.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.event.project.AbstractVersionEvent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowSchemeManager;

import host.jira.ConfigSchemes;
import host.jira.Projects;
import host.jira.Schemes;
import host.jira.Workflows;

/**
 * The SIL routines of Jira administration (projects, versions, components, schemes, screens, caches), run
 * as scripts through the commons plugin's REST call in the stand-in host.
 */
public class ProjectAdministrationHostTest {

  /** The events of the host the tests look for, by class name and version id. */
  public static class Events {
    /**
     * Entries in arrival order, so a test can assert both which events came and their sequence.
     */
    final List<String> seen = new ArrayList<String>();

    @EventListener
    public void onVersion(AbstractVersionEvent e) {
      // Simple class name plus version id, such as VersionCreateEvent followed by the id; the
      // tests rebuild these strings from the ids their scripts return.
      seen.add(e.getClass().getSimpleName() + " " + e.getVersionId());
    }

    @EventListener
    public void onClearCache(ClearCacheEvent e) {
      seen.add("ClearCacheEvent");
    }
  }

  @BeforeClass
  public static void usersCategoryAndSchemes() throws Exception {
    // pa-lead is the user later given as project lead, component lead and second security-level
    // holder.
    host().getJira().getUsers().addUser(ImmutableUser.newUser().name("pa-lead").displayName("Lead").emailAddress("lead@pa").active(true)
        .toUser(), "pa-lead");
    ((Projects) ComponentAccessor.getProjectManager()).addCategory("PA Internal");
    ((Schemes) ComponentAccessor.getComponent(PermissionSchemeManager.class)).addScheme("PA Permissions");
    ((Schemes) ComponentAccessor.getComponent(NotificationSchemeManager.class)).addScheme("PA Notifications");
    // The managers are cast to the host's Projects, Schemes, Workflows and ConfigSchemes types to
    // reach seeding methods; here PA Workflows gets the workflow PA Flow with a null issue type,
    // and PA Flow is then registered as a copy of the jira workflow's descriptor.
    Schemes workflows = (Schemes) ComponentAccessor.getComponent(WorkflowSchemeManager.class);
    workflows.addWorkflow(workflows.addScheme("PA Workflows"), null, "PA Flow");
    ((Workflows) ComponentAccessor.getWorkflowManager()).addWorkflow("PA Flow",
        ComponentAccessor.getWorkflowManager().getWorkflowClone("jira").getDescriptor());
    // PA Security gets two levels, Staff granted to jira-administrators and Everyone granted with
    // a null group; the scheme test later expects admin to hold both and pa-lead only the second.
    Schemes security = (Schemes) ComponentAccessor.getComponent(IssueSecuritySchemeManager.class);
    Scheme s = security.addScheme("PA Security");
    security.grant(s, security.addLevel(s, "Staff").getId(), Schemes.GROUP, "jira-administrators");
    security.grant(s, security.addLevel(s, "Everyone").getId(), Schemes.GROUP, null);
    ConfigSchemes config = (ConfigSchemes) ComponentAccessor.getComponent(FieldLayoutManager.class);
    // The issue type scheme PA Types holds the type ids 1 and 3.
    config.addScheme(ConfigSchemes.ISSUE_TYPE, "PA Types", "1", "3");
    config.addScheme(ConfigSchemes.SCREEN, "PA Screens");
    config.addScheme(ConfigSchemes.FIELD_CONFIGURATION, "PA Fields");
  }

  /**
   * Every script in this class runs as admin with no arguments.
   */
  static List<String> run(String script) throws Exception {
    return runScript("admin", null, script);
  }

  @Test
  public void scriptsCreateFindAndUpdateProjects() throws Exception {
    // Project keys clash without regard to case, so creating pap after PAP returns false.
    assertEquals(asList("true", "false"), run("return createProject(\"PAP\", \"Admin Project\", \"first\", \"admin\", \"http://pap\", "
        + "\"PA Internal\", true, 0), createProject(\"pap\", \"Other\", \"\", \"admin\", \"\", \"\", true, 0);"));
    // getProjectKeyByName matches the name case-insensitively, and projectProps exposes each field
    // createProject set, including the category PA Internal.
    assertEquals(asList("true", "PAP", "true", "false", "Admin Project|first|admin|http://pap|true|10011|PA Internal"),
        run("JProject p = projectProps(\"PAP\");\n"
            + "return arrayElementExists(allProjects(), \"PAP\"), getProjectKeyByName(\"admin project\"), projectExists(\"pap\"),\n"
            + "  projectExists(\"PAX\"), {p.name, p.description, p.lead, p.url, p.unassignedByDefault, p.avatarId, p.category};"));
    // updateProject returns false for an unknown key (PAX) instead of failing the script.
    assertEquals(asList("true", "false", "Renamed|second|pa-lead|false"),
        run("boolean done = updateProject(\"PAP\", \"Renamed\", \"second\", \"pa-lead\", \"\", \"\", false, 0);\n"
            + "JProject p = projectProps(\"PAP\");\n"
            + "return done, updateProject(\"PAX\", \"None\", \"\", \"admin\", \"\", \"\", false, 0), {p.name, p.description, p.lead, p.unassignedByDefault};"));
    // An unknown category makes the whole update fail: the result is false and the category stays
    // PA Internal.
    assertEquals(asList("false", "PA Internal"), run("boolean done = updateProject(\"PAP\", \"Renamed\", \"second\", \"pa-lead\", \"\", \"No Such\", false, 0);\n"
        + "JProject p = projectProps(\"PAP\");\nreturn done, p.category;"));
  }

  @Test
  public void scriptsAddVersionsAndComponentsAndChangeVersions() throws Exception {
    // The listener is registered only for this test and unregistered in finally, so it collects no
    // events from other tests and does not stay on the publisher.
    Events events = new Events();
    ComponentAccessor.getComponent(EventPublisher.class).register(events);
    try {
      run("createProject(\"PAV\", \"Versions Project\", \"\", \"admin\", \"\", \"\", false, 0);");
      assertEquals(asList("true", "true", "1.0|2.0"), run("return addProjectVersion(\"PAV\", \"1.0\"), "
          + "addProjectVersion(\"PAV\", \"2.0\", \"next\", \"2024-06-01\"), getProjectVersions(\"PAV\");"));
      // All version changes happen in one run; each rendered version begins with its numeric id,
      // and since the host assigns ids the test cuts them off at the first bar.
      List<String> versions = run("JVersion v = getProjectVersion(\"PAV\", \"1.0\"); v.name = \"1.1\"; v.description = \"renamed\";\n"
          + "v.startDate = \"2024-01-02\"; admUpdateProjectVersion(v);\n"
          + "releaseProjectVersion(\"PAV\", \"1.1\", true); archiveProjectVersion(\"PAV\", \"2.0\", true);\n"
          + "setProjectVersionStartDate(\"PAV\", \"2.0\", \"2024-05-01\"); setProjectVersionReleaseDate(\"PAV\", \"2.0\", \"2024-07-01\");\n"
          + "return getProjectVersion(\"PAV\", \"1.1\"), getProjectVersion(\"PAV\", \"2.0\");");
      String first = versions.get(0).substring(0, versions.get(0).indexOf('|'));
      String second = versions.get(1).substring(0, versions.get(1).indexOf('|'));
      // A rendered version reads id|name|description|project|start|release|archived|released: 1.1
      // has no release date and is released, 2.0 is archived but not released.
      assertEquals(asList(first + "|1.1|renamed|PAV|2024-01-02 00:00:00||false|true",
          second + "|2.0|next|PAV|2024-05-01 00:00:00|2024-07-01 00:00:00|true|false"), versions);
      // Only create, release and archive publish version events; the rename and the date changes
      // add none, and the order follows the order of the script calls.
      assertEquals(asList("VersionCreateEvent " + first, "VersionCreateEvent " + second, "VersionReleaseEvent " + first,
          "VersionArchiveEvent " + second), events.seen);

      // Component names match without case: getProjectComponent finds UI by ui and adding ui again
      // returns false; the component's lead pa-lead is then PAV's team leader.
      assertEquals(asList("true", "false", "UI|screens|pa-lead", "pa-lead"),
          run("boolean added = addProjectComponent(\"PAV\", \"UI\", \"screens\", \"pa-lead\", false);\n"
              + "JComponent c = getProjectComponent(\"PAV\", \"ui\");\n"
              + "return added, addProjectComponent(\"PAV\", \"ui\", \"again\", \"\", true), {c.name, c.description, c.lead},\n"
              + "  getTeamLeaders(\"PAV\");"));
      // Adding a version to an unknown project fails the script rather than returning false.
      assertTrue(run("return addProjectVersion(\"PAX\", \"1.0\");").get(0).startsWith("ERROR"));
    } finally {
      ComponentAccessor.getComponent(EventPublisher.class).unregister(events);
    }
  }

  @Test
  public void scriptsReadAndSetTheSchemesOfAProject() throws Exception {
    // A new project starts with the default permission, issue type and issue type screen schemes;
    // the notification, workflow, security and field configuration schemes and the security levels
    // come back empty.
    assertEquals(asList("true", "Default Permission Scheme", "", "", "Default Issue Type Scheme", "Default Issue Type Screen Scheme", "", "", ""),
        run("return createProject(\"PAS\", \"Schemes Project\", \"\", \"admin\", \"\", \"\", false, 0), getPermissionSch(\"PAS\"),\n"
            + "  getNotificationSch(\"PAS\"), getWFSch(\"PAS\"), getIssueTypeSch(\"PAS\"), getIssueTypeScreenSch(\"PAS\"), getIssueSecSch(\"PAS\"),\n"
            + "  getFieldConfigurationScheme(\"PAS\"), getProjectIssueSecLevels(\"PAS\");"));
    // Each setter returns true and the getters read the new names back; the last three values are
    // the project's security levels and the levels admin and pa-lead may use.
    List<String> set = run("return setPermissionSch(\"PAS\", \"PA Permissions\"), setNotificationSch(\"PAS\", \"PA Notifications\"),\n"
        + "  setWFSch(\"PAS\", \"PA Workflows\"), setIssueTypeSch(\"PAS\", \"PA Types\"), setIssueTypeScreenSch(\"PAS\", \"PA Screens\"),\n"
        + "  setIssueSecSch(\"PAS\", \"PA Security\"), setFieldConfigurationScheme(\"PAS\", \"PA Fields\"),\n"
        + "  getPermissionSch(\"PAS\"), getNotificationSch(\"PAS\"), getWFSch(\"PAS\"), getIssueTypeSch(\"PAS\"), getIssueTypeScreenSch(\"PAS\"),\n"
        + "  getIssueSecSch(\"PAS\"), getFieldConfigurationScheme(\"PAS\"), getProjectIssueSecLevels(\"PAS\"),\n"
        + "  getProjectUserIssueSecLevels(\"PAS\", \"admin\"), getProjectUserIssueSecLevels(\"PAS\", \"pa-lead\");");
    // Level ids are only known at run time, so the test splits the project's level list and
    // expects admin to get both levels and pa-lead only the second.
    String[] levels = set.get(14).split("\\|");
    assertEquals(asList("true", "true", "true", "true", "true", "true", "true", "PA Permissions", "PA Notifications", "PA Workflows", "PA Types",
        "PA Screens", "PA Security", "PA Fields", levels[0] + "|" + levels[1], levels[0] + "|" + levels[1], levels[1]), set);

    // An empty name brings permissions back to Default Permission Scheme and leaves security and
    // field configuration with none.
    assertEquals(asList("true", "true", "true", "true", "Default Permission Scheme", "", "Default Issue Type Scheme", ""),
        run("return setPermissionSch(\"PAS\", \"\"), setIssueSecSch(\"PAS\", \"\"), setIssueTypeSch(\"PAS\", \"Default Issue Type Scheme\"),\n"
            + "  setFieldConfigurationScheme(\"PAS\", \"\"), getPermissionSch(\"PAS\"), getIssueSecSch(\"PAS\"), getIssueTypeSch(\"PAS\"),\n"
            + "  getFieldConfigurationScheme(\"PAS\");"));
  }

  @Test
  public void schemesThatDoNotExistAreNotSet() throws Exception {
    // An unknown scheme name makes every setter return false and leaves the project on its default
    // permission scheme.
    assertEquals(asList("false", "false", "false", "false", "false", "false", "false", "Default Permission Scheme"),
        run("createProject(\"PAN\", \"No Schemes\", \"\", \"admin\", \"\", \"\", false, 0);\n"
            + "return setPermissionSch(\"PAN\", \"PA None\"), setNotificationSch(\"PAN\", \"PA None\"), setWFSch(\"PAN\", \"PA None\"),\n"
            + "  setIssueTypeSch(\"PAN\", \"PA None\"), setIssueTypeScreenSch(\"PAN\", \"PA None\"), setIssueSecSch(\"PAN\", \"PA None\"),\n"
            + "  setFieldConfigurationScheme(\"PAN\", \"PA None\"), getPermissionSch(\"PAN\");"));
    // An unknown project, by contrast, fails the script for both getters and setters.
    assertTrue(run("return getPermissionSch(\"PAX\");").get(0).startsWith("ERROR"));
    assertTrue(run("return setWFSch(\"PAX\", \"PA Workflows\");").get(0).startsWith("ERROR"));
  }

  @Test
  public void scriptsCreateScreensAndPutFieldsOnTheirTabs() throws Exception {
    // createScreen returns the new screen's id, which is later matched against the screen found by
    // name.
    String id = run("return createScreen(\"PA Screen\", \"for tests\");").get(0);
    // With no tab named, summary lands on a first tab called Field Tab; naming that tab in lower
    // case with position 0 puts duedate ahead of summary, and the new name Details adds a second
    // tab.
    assertEquals(asList("true", "true", "true"), run("return addFieldToScreen(\"PA Screen\", \"summary\"),\n"
        + "  addFieldToScreen(\"PA Screen\", \"duedate\", \"field tab\", 0), addFieldToScreen(\"PA Screen\", \"assignee\", \"Details\");"));
    FieldScreen screen = null;
    // The screen is found through the host's screen manager by name, so the check does not rely on
    // the routines under test.
    for (FieldScreen s : ComponentAccessor.getFieldScreenManager().getFieldScreens()) {
      screen = s.getName().equals("PA Screen") ? s : screen;
    }
    assertEquals(id, screen.getId().toString());
    StringBuilder tabs = new StringBuilder();
    // Builds "tab: field ids;" per tab in order, so the expected string pins both tab order and
    // field order.
    for (FieldScreenTab t : screen.getTabs()) {
      tabs.append(t.getName()).append(':');
      for (FieldScreenLayoutItem i : t.getFieldScreenLayoutItems()) {
        tabs.append(' ').append(i.getFieldId());
      }
      tabs.append(';');
    }
    assertEquals("Field Tab: duedate summary;Details: assignee;", tabs.toString());
    // Each case must fail the script: a screen name already taken, a field already on the screen
    // even on another tab, an unknown screen and an unknown field.
    for (String wrong : new String[] { "createScreen(\"PA Screen\", \"again\")", "addFieldToScreen(\"PA Screen\", \"summary\", \"Details\")",
        "addFieldToScreen(\"PA None\", \"summary\")", "addFieldToScreen(\"PA Screen\", \"PA Nothing\")" }) {
      assertTrue(wrong, run("return " + wrong + ";").get(0).startsWith("ERROR"));
    }
  }

  @Test
  public void aTransitionGetsAScreenInTheWorkflowThatTheProjectsSchemeGivesItsIssues() throws Exception {
    // PAW is switched to PA Workflows before the screen is made, so issues in PAW use PA Flow.
    String screen = run("createProject(\"PAW\", \"Workflow Project\", \"\", \"admin\", \"\", \"\", false, 0); setWFSch(\"PAW\", \"PA Workflows\");\n"
        + "return createScreen(\"PA Resolve\", \"\");").get(0);
    // The transition can be named; the same screen given to the jira workflow by id returns false.
    assertEquals(asList("true", "false"), run("return addScreenToTransition(\"PA Flow\", \"Resolve Issue\", \"PA Resolve\"),\n"
        + "  addScreenToTransition(\"jira\", \"5\", \"PA Resolve\");"));
    // An issue in PAW is created so the host resolves the workflow from a real issue through the
    // project's scheme.
    String key = run("addUserToRole(\"admin\", \"PAW\", \"Users\"); return createIssue(\"PAW\", \"\", \"Bug\", \"Flow\");").get(0);
    JiraWorkflow flow = ComponentAccessor.getWorkflowManager().getWorkflow(ComponentAccessor.getIssueManager().getIssueObject(key));
    // PA Flow's action 5 now carries the screen id under jira.fieldscreen.id, while the default
    // workflow's action 5 has no such attribute.
    assertEquals(asList("PA Flow", screen, null), asList(flow.getName(), flow.getDescriptor().getAction(5).getMetaAttributes().get("jira.fieldscreen.id"),
        ComponentAccessor.getWorkflowManager().getDefaultWorkflow().getDescriptor().getAction(5).getMetaAttributes().get("jira.fieldscreen.id")));
    // An unknown transition, screen or workflow fails the script.
    for (String wrong : new String[] { "\"PA Flow\", \"Fly\", \"PA Resolve\"", "\"PA Flow\", \"5\", \"PA None\"", "\"PA None\", \"5\", \"PA Resolve\"" }) {
      assertTrue(wrong, run("return addScreenToTransition(" + wrong + ");").get(0).startsWith("ERROR"));
    }
    // The change is written to PA Flow itself and leaves no draft behind.
    assertNull(ComponentAccessor.getWorkflowManager().getDraftWorkflow("PA Flow"));
  }

  @Test
  public void scriptsCreateCustomFieldsAndGiveThemAliases() throws Exception {
    // createCustomField accepts a short type name such as Number Field or a full type key, and
    // returns the field id used for the lookups below.
    List<String> ids = run("return createCustomField(\"PA Size\", \"size\", \"Number Field\", \"\", {}, {\"Bug\"}),\n"
        + "  createCustomField(\"PA Note\", \"\", \"com.atlassian.jira.plugin.system.customfieldtypes:textfield\", \"\", {}, {});");
    CustomField size = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(ids.get(0));
    // Number Field resolves to the float type key, and the issue type list limits the field's
    // scope: in scope for type id 1, not for 3.
    assertEquals(asList("PA Size", "com.atlassian.jira.plugin.system.customfieldtypes:float", true, false), asList(size.getName(),
        size.getCustomFieldType().getKey(), size.isInScope(null, asList("1")), size.isInScope(null, asList("3"))));
    // An alias can be given by field name or id; repeating it on the same field returns true
    // again, while giving it to another field returns false.
    assertEquals(asList("true", "true", "false"), run("return addCustomFieldAlias(\"PA Size\", \"paSize\"),\n"
        + "  addCustomFieldAlias(\"" + ids.get(0) + "\", \"paSize\"), addCustomFieldAlias(\"PA Note\", \"paSize\");"));
    // Aliases are stored as alias=id lines in an aliases file under home().
    assertTrue(Files.readAllLines(new File(home(), "kepler/sil.aliases").toPath()).contains("paSize=" + ids.get(0)));
    // An unknown field fails the script rather than returning false.
    assertTrue(run("return addCustomFieldAlias(\"PA None\", \"paNone\");").get(0).startsWith("ERROR"));
  }

  @Test
  public void scriptsReindexIssuesAndClearTheCaches() throws Exception {
    String key = run("createProject(\"PAI\", \"Index Project\", \"\", \"admin\", \"\", \"\", false, 0); addUserToRole(\"admin\", \"PAI\", \"Users\");\n"
        + "return createIssue(\"PAI\", \"\", \"Bug\", \"Indexed\");").get(0);
    // Taking the issue out of the index makes selectIssues return nothing until reindexIssue puts
    // it back; an unknown key gives false.
    ComponentAccessor.getIssueIndexManager().deIndex(ComponentAccessor.getIssueManager().getIssueObject(key));
    assertEquals(asList("", "true", key, "false"), run("return selectIssues(\"project = PAI\"), reindexIssue(\"" + key + "\"),\n"
        + "  selectIssues(\"project = PAI\"), reindexIssue(\"PAI-99\");"));
    // The issue is dropped from the index again so the full reindex has something to restore.
    ComponentAccessor.getIssueIndexManager().deIndex(ComponentAccessor.getIssueManager().getIssueObject(key));
    Events events = new Events();
    ComponentAccessor.getComponent(EventPublisher.class).register(events);
    try {
      // Both cache routines run in one script yet exactly one ClearCacheEvent is seen, reindex()
      // returns a non-negative value, and the issue is searchable again.
      assertEquals(asList("true", key), run("clearLinksCache(); clearOfbizCache(); return reindex() >= 0, selectIssues(\"project = PAI\");"));
      assertEquals(asList("ClearCacheEvent"), events.seen);
    } finally {
      ComponentAccessor.getComponent(EventPublisher.class).unregister(events);
    }
  }
}
