/*
 * Drives SIL scripts against a live host to check how issue fields are read and written. The class
 * setup builds one shared project with a component, two versions, a security level, a second user
 * and one custom field per field type. Each test then creates its own issue through a script and
 * checks the stored values through the Jira managers. The str helper turns stored values into
 * text, so lists, options, users and cascading values compare as one string.
 */
package com.dorrizo.jira.commons.ivm;

import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.user.ApplicationUser;

import host.jira.CustomFields;
import host.jira.ProjectRoles;
import host.jira.Schemes;

/**
 * SIL over an issue's fields in the host: standard and custom fields read and written by scripts, saved,
 * recorded and reindexed; the value conversion of each custom field type; how names resolve; read-only runs.
 */
public class IssueFieldsHostTest {

  /**
   * This is the prefix of the built-in custom field type keys. Each setup entry appends its type
   * suffix to it.
   */
  private static final String T = "com.atlassian.jira.plugin.system.customfieldtypes:";
  /**
   * Holds the id of the Secret security level. setUp sets it, and the issue's security level id is
   * compared with it.
   */
  private static Long secret;

  @BeforeClass
  public static void setUp() throws Exception {
    // Brings up the host first, because every manager call below goes through ComponentAccessor.
    host();
    Project p = ComponentAccessor.getProjectManager().createProject("Fields", "FLD", "", "admin", null, null, null);
    ComponentAccessor.getComponent(PermissionSchemeManager.class).addDefaultSchemeToProject(p);
    ProjectRoles roles = (ProjectRoles) ComponentAccessor.getComponent(ProjectRoleManager.class);
    // Each project role gets the jira-users group as an actor in FLD.
    for (ProjectRole r : roles.getProjectRoles()) {
      roles.addGroupActor(r, p, "jira-users");
    }
    ComponentAccessor.getProjectComponentManager().create("Core", "", null, 0, p.getId());
    ComponentAccessor.getVersionManager().createVersion("1.0", null, "", p.getId(), null);
    ComponentAccessor.getVersionManager().createVersion("2.0", null, "", p.getId(), null);
    // A security scheme with a single Secret level is granted to Schemes.GROUP with a null
    // parameter and attached to the project, so scripts can set securityLevel to Secret.
    Schemes security = (Schemes) ComponentAccessor.getIssueSecurityLevelManager();
    Scheme scheme = security.addScheme("FLD security");
    secret = security.addLevel(scheme, "Secret").getId();
    security.grant(scheme, secret, Schemes.GROUP, null);
    security.addSchemeToProject(p, scheme);
    // fred is the user assigned, watched and picked in the field tests.
    ComponentAccessor.getCrowdService().addUser(ImmutableUser.newUser().name("fred").displayName("Fred").emailAddress("fred@fld.example")
        .active(true).toUser(), "fred");
    // Each pair is a field name and the suffix of its type key.
    String[][] fields = { { "fText", "textfield" }, { "fNum", "float" }, { "fDate", "datepicker" }, { "fSel", "select" }, { "fRadio", "radiobuttons" },
        { "fMulti", "multiselect" }, { "fCasc", "cascadingselect" }, { "fUser", "userpicker" }, { "fUsers", "multiuserpicker" },
        { "fGroup", "grouppicker" }, { "fGroups", "multigrouppicker" }, { "fLabels", "labels" }, { "fVer", "multiversion" },
        { "fPrj", "project" }, { "fUrl", "url" }, { "fWhen", "datetime" } };
    StringBuilder script = new StringBuilder();
    for (String[] f : fields) {
      // For the pair fNum, float this appends createCustomField("fNum", "", T + "float", "",
      // {"FLD"}, {}), which scopes the field to project FLD.
      script.append("createCustomField(\"" + f[0] + "\", \"\", \"" + T + f[1] + "\", \"\", {\"FLD\"}, {});\n");
    }
    // fPeople uses a type key outside T and an empty project list. The tests only read it, never
    // write it.
    script.append("createCustomField(\"fPeople\", \"\", \"com.atlassian.jira.toolkit:participants\", \"\", {}, {});");
    // All fields are created in one admin script run with no issue.
    runScript("admin", null, script.toString());
    CustomFields cfm = (CustomFields) ComponentAccessor.getCustomFieldManager();
    // Every option field gets red and blue. The cascading field also gets red-dark and blue-dark,
    // with the plain option passed as the third argument.
    for (String o : new String[] { "red", "blue" }) {
      cfm.addOption(cf("fSel"), o, null);
      cfm.addOption(cf("fRadio"), o, null);
      cfm.addOption(cf("fMulti"), o, null);
      cfm.addOption(cf("fCasc"), o, null);
      cfm.addOption(cf("fCasc"), o + "-dark", o);
    }
  }

  /**
   * Creates a fresh Bug in FLD through a script. The script's first result is the new key.
   */
  private static String newIssue() throws Exception {
    return runScript("admin", null, "return createIssue(\"FLD\", \"\", \"Bug\", \"Fields issue\");").get(0);
  }

  /**
   * Looks a custom field up by name. The tests use it both to read values and to get the field's
   * id.
   */
  private static CustomField cf(String name) {
    return ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName(name);
  }

  private static MutableIssue issue(String key) {
    return ComponentAccessor.getIssueManager().getIssueObject(key);
  }

  @Test
  public void scriptWritesStandardAndCustomFieldsWhichAreSavedRecordedAndReindexed() throws Exception {
    String key = newIssue();
    // A new issue reads its summary, status Open, and an empty string for the unset text field.
    assertEquals(Arrays.asList("Fields issue", "Open", ""), runScript("admin", key, "return summary, status, fText;"));
    // Standard fields are written by their SIL names (prio for priority), alongside a custom field
    // by name and the watchers, all in one run.
    runScript("admin", key, "summary = \"Renamed\"; description = \"Desc\"; environment = \"Env\"; assignee = \"fred\";"
        + " prio = \"Critical\"; dueDate = \"2030-01-15\"; labels = {\"x\", \"y\"}; components = {\"Core\"}; fixVersions = {\"2.0\"};"
        + " affectedVersions = {\"1.0\"}; originalEstimate = \"3h\"; estimate = \"2h\"; securityLevel = \"Secret\"; fText = \"hello\"; watchers = {\"fred\"};");

    MutableIssue i = issue(key);
    // str renders labels, components and versions by name, so the mixed list compares as one
    // string.
    assertEquals("[Renamed, Desc, Env, fred, Critical, 2030-01-15, [x, y], [Core], [2.0], [1.0]]",
        str(Arrays.asList(i.getSummary(), i.getDescription(), i.getEnvironment(), i.getAssigneeId(), i.getPriorityObject().getName(),
            new SimpleDateFormat("yyyy-MM-dd").format(i.getDueDate()), i.getLabels(), i.getComponentObjects(), i.getFixVersions(), i.getAffectedVersions())));
    // The estimates are stored in seconds: 3h is 3 × 3600 = 10800 and 2h is 7200.
    assertEquals(Arrays.asList(10800L, 7200L, secret, "hello"), Arrays.asList(i.getOriginalEstimate(), i.getEstimate(), i.getSecurityLevelId(), i.getCustomFieldValue(cf("fText"))));
    assertEquals(Arrays.asList("fred"), ComponentAccessor.getWatcherManager().getCurrentWatcherUsernames(i));
    List<ChangeItemBean> history = ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(i, "summary");
    // The summary change is recorded in change history as old value to new value.
    assertEquals("Fields issue>Renamed", history.get(0).getFromString() + ">" + history.get(0).getToString());
    // The search finds the key by the new summary and text, which shows the issue was reindexed. A
    // quoted key followed by a member reads another issue's field.
    assertEquals(Arrays.asList(key, "Secret"), runScript("admin", null, "return selectIssues(\"summary ~ Renamed AND fText = hello\"), \"" + key + "\".securityLevel;"));
  }

  @Test
  public void customFieldValuesConvertPerType() throws Exception {
    String key = newIssue();
    // fRadio gets an option that does not exist, fMulti includes the unknown green, and fVer
    // includes the unknown 9.9.
    runScript("admin", key, "fNum = 2.5; fDate = \"2031-02-03\"; fWhen = \"2031-02-03 10:20:00\"; fSel = \"blue\"; fRadio = \"nope\";"
        + " fMulti = {\"red\", \"blue\", \"green\"}; fCasc = {\"red\", \"red-dark\"}; fUser = \"fred\"; fUsers = {\"fred\", \"admin\"};"
        + " fGroup = \"jira-administrators\"; fGroups = {\"jira-users\"}; fLabels = {\"l1\"}; fVer = {\"1.0\", \"9.9\"}; fPrj = \"FLD\"; fUrl = \"http://x\"; assignee = \"fred\";");
    MutableIssue i = issue(key);
    StringBuilder values = new StringBuilder();
    for (String f : new String[] { "fNum", "fSel", "fRadio", "fMulti", "fCasc", "fUser", "fUsers", "fGroup", "fGroups", "fLabels", "fVer", "fPrj", "fUrl" }) {
      values.append(str(i.getCustomFieldValue(cf(f)))).append(";");
    }
    // Unknown values are not kept: fRadio stays null, and green and 9.9 are missing. The cascading
    // value prints as parent/child, and the single group picker stores a list of one.
    assertEquals("2.5;blue;null;[red, blue];red/red-dark;fred;[fred, admin];[jira-administrators];[jira-users];[l1];[1.0];FLD;http://x;", values.toString());
    // The datetime field keeps the time down to the minute.
    assertEquals("2031-02-03 10:20", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(i.getCustomFieldValue(cf("fWhen"))));
    // Read back by script, lists join with |, and the unset fRadio reads as an empty string.
    // fPeople, never written, reads admin|fred after admin created the issue and fred was
    // assigned.
    assertEquals(Arrays.asList("2.5", "2031-02-03", "blue", "", "red|blue", "red|red-dark", "fred", "fred|admin", "jira-administrators", "jira-users", "l1", "1.0", "FLD",
        "admin|fred"),
        runScript("admin", key, "return fNum, formatDate(fDate, \"yyyy-MM-dd\"), fSel, fRadio, fMulti, fCasc, fUser, fUsers, fGroup, fGroups, fLabels, fVer, fPrj, fPeople;"));
  }

  /** The text of a field's value: names of options, labels, groups, versions, components, keys of users and projects. */
  private static String str(Object v) {
    // Collections are rendered element by element, so nested values get the same text.
    if (v instanceof Collection) {
      List<String> l = new ArrayList<String>();
      for (Object o : (Collection<?>) v) {
        l.add(str(o));
      }
      return l.toString();
    }
    // A Map is a cascading value, with the parent option under key null and the child under "1".
    // GenericValue is a project row read by its key column. Anything else falls back to
    // String.valueOf, which gives "null" for null.
    return v instanceof Map ? str(((Map<?, ?>) v).get(null)) + "/" + str(((Map<?, ?>) v).get("1"))
        : v instanceof Option ? ((Option) v).getValue() : v instanceof Label ? ((Label) v).getLabel()
        : v instanceof ApplicationUser ? ((ApplicationUser) v).getKey() : v instanceof Group ? ((Group) v).getName()
        : v instanceof Version ? ((Version) v).getName() : v instanceof ProjectComponent ? ((ProjectComponent) v).getName()
        : v instanceof GenericValue ? ((GenericValue) v).getString("key") : String.valueOf(v);
  }

  @Test
  public void namesResolveToVariableIssueKeyStandardFieldAliasThenCustomField() throws Exception {
    // Adds myText as a second name for fText before the issue exists.
    runScript("admin", null, "addCustomFieldAlias(\"fText\", \"myText\");");
    String key = newIssue();
    // The declared variable summary shadows the issue field, and KEY.key gives the issue key. The
    // field's name, its id inserted as an identifier, and its alias all read the same value.
    assertEquals(Arrays.asList("mine", key, "Bug", "aliased", "aliased", "aliased"), runScript("admin", key,
        "string summary = \"mine\"; myText = \"aliased\"; return summary, " + key + ".key, type, fText, " + cf("fText").getId() + ", myText;"));
    // The shadowed summary never reached the issue, while the write through the alias reached
    // fText.
    assertEquals(Arrays.asList("Fields issue", "aliased"), Arrays.asList(issue(key).getSummary(), issue(key).getCustomFieldValue(cf("fText"))));
  }

  @Test
  public void aReadOnlyRunChangesNothing() throws Exception {
    String key = newIssue();
    // The runner class is reached through the plugin's class loader, so it is built and called by
    // reflection.
    ClassLoader plugin = host().getPlugin("com.dorrizo.jira.plugins.commons").getClassLoader();
    Class<?> runnerClass = plugin.loadClass("com.dorrizo.jira.commons.silrunner.UnifiedSilRunner");
    // The first argument is the silprograms folder under the Jira home. The test expects this
    // runner, built with true, to leave the issue unchanged.
    Object runner = runnerClass.getConstructor(File.class, boolean.class).newInstance(new File(host().getJira().getHome(), "silprograms"), true);
    Method interpret = runnerClass.getMethod("interpret", MutableIssue.class, String.class, String.class, String[].class);
    // The logged-in user is set only for the call and cleared in finally, so later tests see no
    // user.
    ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
    try {
      interpret.invoke(runner, issue(key), "ro", "summary = \"read only\"; fText = \"ro\"; return summary;", new String[0]);
    } finally {
      ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
    }
    // Inside the run the assignment is visible: the script returns the new summary.
    assertEquals("[read only]", Arrays.toString((Object[]) runnerClass.getMethod("getResultsAsStrings").invoke(runner)));
    // The stored issue still has its old summary, and fText is still null.
    assertEquals(Arrays.asList("Fields issue", null), Arrays.asList(issue(key).getSummary(), issue(key).getCustomFieldValue(cf("fText"))));
  }

  @Test
  public void unknownIssuesAndFieldsAndReadOnlyFieldsAreErrors() throws Exception {
    String key = newIssue();
    // Each bad case returns a result starting with "ERROR: " instead of throwing. The cases are an
    // unknown issue key, an unknown field, a write to status, and a field read with no issue.
    assertTrue(runScript("admin", null, "return FLD-99.summary;").get(0).startsWith("ERROR: "));
    assertTrue(runScript("admin", key, "noSuchField = 1;").get(0).startsWith("ERROR: "));
    assertTrue(runScript("admin", key, "status = \"Closed\";").get(0).startsWith("ERROR: "));
    assertTrue(runScript("admin", null, "return summary;").get(0).startsWith("ERROR: "));
    // Reading FLD-99 did not create it.
    assertNull(issue("FLD-99"));
  }
}
