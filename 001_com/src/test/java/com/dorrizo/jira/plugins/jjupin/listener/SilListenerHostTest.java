/*
 * Drives the SIL Listener end to end in a hosted Jira. Setup adds a non-admin runner user and the
 * project LSN, then calls the listener controller's sync. Each test stores scripts over REST or
 * the older form endpoints, makes the host raise events by running SIL as admin, and reads the
 * files the scripts print into under the host home. Teardown deletes every listed script and
 * switches the listener off.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.callJson;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.json;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.component.ComponentAccessor;

/**
 * The SIL Listener through the host: scripts configured over the plugin's /listener REST run on the events the
 * host dispatches, as their user, with the event's arguments; the switch and its stored flag; the pages.
 */
public class SilListenerHostTest {

  /**
   * The base path of the listener REST. send and error append the resource path to it.
   */
  private static final String REST = "/rest/dorrizo/jjupin/latest/listener";
  /**
   * A non-admin user. Scripts can run as this user, and calls made as this user check the
   * admin-only refusals.
   */
  private static final String USER = "lsn-runner";

  @BeforeClass
  public static void setUp() throws Exception {
    host().getJira().getUsers().addUser(ImmutableUser.newUser().name(USER).displayName("Listener runner").emailAddress(USER + "@localhost")
        .active(true).toUser(), USER);
    // Creates project LSN for the tests' issues and version, and puts admin in its Users role.
    runScript("admin", null, "createProject(\"LSN\", \"Listened\", \"\", \"admin\", \"\", \"\", false, 0); addUserToRole(\"admin\", \"LSN\", \"Users\");");
    // the launch step behind the licence check: the first sync records the listener's state
    controller("sync");
  }

  @AfterClass
  public static void switchOff() throws Exception {
    // Deletes every script the tests left behind, then switches the listener off.
    for (JsonNode s : json(send("GET", "/scripts", null)[1])) {
      send("DELETE", "/scripts/" + s.get("id").asLong(), null);
    }
    send("POST", "/status", "{\"enabled\":false}");
  }

  @Test
  public void issueUpdatedRunsItsScriptsAsTheirUsersOnTheIssueAndNothingOnceSwitchedOff() throws Exception {
    // The script prints its first three arguments, which the assertions below expect to be the
    // raising user, the event id and the event name. It then prints the issue key, the summary and
    // the user it runs as, all joined by |.
    String script = "printInFile(\"%s\", argv[0] + \"|\" + argv[1] + \"|\" + argv[2] + \"|\" + key + \"|\" + summary + \"|\" + currentUser());";
    File asRunner = script("upd-runner", String.format(script, out("upd-runner")));
    File asCaller = script("upd-caller", String.format(script, out("upd-caller")));
    assertEquals("200", send("POST", "/status", "{\"enabled\":true}")[0]);
    // Event 2 gets two scripts: one set to run as the runner, and one with an empty user, which
    // runs as the user who raised the event.
    assertEquals("200", send("POST", "/scripts", listenerScript(2, USER, asRunner))[0]);
    assertEquals("200", send("POST", "/scripts", listenerScript(2, "", asCaller))[0]);
    String key = runScript("admin", null, "return createIssue(\"LSN\", \"\", \"Task\", \"First\");").get(0);

    // Changes the summary, then raises Issue Updated as admin, which should run both scripts on
    // the changed issue.
    runScript("admin", key, "summary = \"Changed\"; raiseEvent(\"Issue Updated\", key, \"admin\");");
    // For a key such as LSN-1, the runner's line is admin|2|Issue
    // Updated|LSN-1|Changed|lsn-runner. The other script's line ends in admin instead.
    assertEquals("admin|2|Issue Updated|" + key + "|Changed|" + USER, FileUtils.readFileToString(out("upd-runner"), "UTF-8").trim());
    assertEquals("admin|2|Issue Updated|" + key + "|Changed|admin", FileUtils.readFileToString(out("upd-caller"), "UTF-8").trim());

    assertEquals("200", send("POST", "/status", "{\"enabled\":false}")[0]);
    runScript("admin", key, "raiseEvent(\"Issue Updated\", key, \"admin\");");
    // The listener is off now, so the second event runs nothing and the runner's file still has
    // its single line.
    assertEquals(1, FileUtils.readLines(out("upd-runner"), "UTF-8").size());
  }

  @Test
  public void versionReleaseAndProjectCreationRunTheirScriptsWithTheirValues() throws Exception {
    // This script prints five arguments, to capture the event values that follow the id and the
    // name.
    String script = "printInFile(\"%s\", argv[0] + \"|\" + argv[1] + \"|\" + argv[2] + \"|\" + argv[3] + \"|\" + argv[4] + \"|\" + currentUser());";
    // Negative ids are version and project events. -105 is Version Released, run here as the
    // raising user, and -200 is Project Created, run as the runner.
    assertEquals("200", send("POST", "/scripts", listenerScript(-105, "", script("released", String.format(script, out("released")))))[0]);
    assertEquals("200", send("POST", "/scripts", listenerScript(-200, USER, script("created", String.format(script, out("created")))))[0]);
    // The listener is switched on only after both scripts are stored, and switched off again right
    // after the two events.
    assertEquals("200", send("POST", "/status", "{\"enabled\":true}")[0]);
    runScript("admin", null, "addProjectVersion(\"LSN\", \"1.0\"); releaseProjectVersion(\"LSN\", \"1.0\", true);");
    runScript("admin", null, "createProject(\"LSP\", \"Listened too\", \"\", \"admin\", \"\", \"\", false, 0);");
    send("POST", "/status", "{\"enabled\":false}");

    Long version = ComponentAccessor.getVersionManager().getVersion(ComponentAccessor.getProjectManager().getProjectObjByKey("LSN").getId(), "1.0").getId();
    // The expected line pins every argument value the listener passes for this release. It ends in
    // admin because this script has no user.
    assertEquals("admin|-105|Version Released|" + version + "|" + version + "|1.0||LSN|||false|true|admin", FileUtils.readFileToString(out("released"), "UTF-8").trim());
    Long project = ComponentAccessor.getProjectManager().getProjectObjByKey("LSP").getId();
    // Project Created runs as the runner, so the line ends with the runner's name rather than
    // admin.
    assertEquals("admin|-200|Project Created|" + project + "|" + project + "|LSP|Listened too||admin||false|10011||" + USER, FileUtils.readFileToString(out("created"), "UTF-8").trim());
  }

  @Test
  public void switchIsKeptOverStopAndLaunch() throws Exception {
    assertEquals("200", send("POST", "/status", "{\"enabled\":true}")[0]);
    // disableSilent turns the listener off but leaves the stored flag alone, so the next sync, as
    // at launch, turns it back on from that flag.
    controller("disableSilent"); // as the plugin's stop does
    assertFalse(json(send("GET", "/status", null)[1]).get("enabled").asBoolean());
    controller("sync");
    assertTrue(json(send("GET", "/status", null)[1]).get("enabled").asBoolean());

    // Switching off over REST stores the flag as off, so a sync afterwards keeps the listener off.
    assertEquals("200", send("POST", "/status", "{\"enabled\":false}")[0]);
    controller("sync");
    assertFalse(json(send("GET", "/status", null)[1]).get("enabled").asBoolean());
    // The non-admin runner is refused with 401 when it tries to switch the listener on.
    assertEquals("401", send(USER, "POST", "/status", "{\"enabled\":true}")[0]);
  }

  @Test
  public void scriptsAreAddedChangedListedAndRemovedOverRest() throws Exception {
    String events = send("GET", "/events", null)[1];
    // Issue events have positive ids, and version and project events have negative ones. Each
    // event is listed as an id and a name.
    assertTrue(events, events.contains("{\"id\":3,\"name\":\"Issue Assigned\"}") && events.contains("{\"id\":-105,\"name\":\"Version Released\"}")
        && events.contains("{\"id\":-201,\"name\":\"Project Deleted\"}"));
    File f = script("rest", "return 1;");
    JsonNode added = json(send("POST", "/scripts", listenerScript(3, USER, f))[1]);
    // A script stored with a user comes back with the event's name and the user's display name.
    assertEquals("Issue Assigned Listener runner", added.get("eventName").getTextValue() + " " + added.get("user").get("displayName").getTextValue());
    long id = added.get("id").asLong();
    JsonNode changed = json(send("PUT", "/scripts/" + id, listenerScript(-105, "", f))[1]);
    // With an empty user, the answer shows Calling User as the display name.
    assertEquals("Version Released Calling User", changed.get("eventName").getTextValue() + " " + changed.get("user").get("displayName").getTextValue());
    String listed = send("GET", "/scripts", null)[1];
    // This contains check depends on the listing's field order: eventId, eventName, id, path.
    assertTrue(listed, listed.contains("\"eventId\":-105,\"eventName\":\"Version Released\",\"id\":" + id + ",\"path\":\"" + f + "\""));
    assertEquals("200", send("DELETE", "/scripts/" + id, null)[0]);
    assertFalse(send("GET", "/scripts", null)[1].contains("\"id\":" + id + ","));
    // The non-admin user is refused with 401 when reading the list.
    assertEquals("401", send(USER, "GET", "/scripts", null)[0]);
  }

  @Test
  public void scriptsAreRefusedWithTheirMessages() throws Exception {
    // An unknown event, an unknown user and a missing file go in one request, so all three field
    // errors come back at once.
    String[] r = send("POST", "/scripts", listenerScript(999, "nobody", new File(home(), "none.sil")));
    assertEquals("400", r[0]);
    JsonNode errors = json(r[1]).get("fieldErrors");
    assertEquals("Choose an existing event.", errors.get("eventId").getTextValue());
    assertEquals("There is no user nobody.", errors.get("user").getTextValue());
    assertEquals("The script file does not exist.", errors.get("path").getTextValue());
    // A path made of only a space gets the choose message, not the message for a missing file.
    assertEquals("Choose the script to run.", json(send("POST", "/scripts", "{\"eventId\":2,\"path\":\" \",\"user\":{}}")[1]).get("fieldErrors").get("path").getTextValue());
    // Updating an unknown id fails as a whole, with a general error rather than a field error.
    r = send("PUT", "/scripts/987654", listenerScript(2, "", script("refused", "return 1;")));
    assertEquals("400", r[0]);
    assertEquals("There is no listener script with this id.", json(r[1]).get("error").getTextValue());
  }

  @Test
  public void olderFormEndpointsKeepOneScriptAnEventAndToggleTheListener() throws Exception {
    File f = script("form", "return 1;");
    // The older form adds a script when the id is 0. Event 11 shows as Work Started On Issue, and
    // the path is answered as a tree path under silprograms.
    JsonNode added = json(call("POST", "admin", REST + "/addupdate", "id", "0", "user", USER, "event", "11", "tree", "silprog", "path", f.getPath())[1]);
    assertEquals("Work Started On Issue " + USER, added.get("event").getTextValue() + " " + added.get("user").getTextValue());
    String id = added.get("id").asText();
    assertEquals("[\"silprograms\",\"silprograms/form.sil\"]", added.get("pseudoPath").toString());
    // Posting again with the returned id moves the script to event 12 with an empty user. After
    // that, /info finds it under 12 and gives id -1 for 11.
    call("POST", "admin", REST + "/addupdate", "id", id, "user", "", "event", "12", "tree", "silprog", "path", f.getPath());
    assertEquals(id, json(call("POST", "admin", REST + "/info", "eventId", "12", "tree", "silprog")[1]).get("id").asText());
    assertEquals(-1, json(call("POST", "admin", REST + "/info", "eventId", "11")[1]).get("id").asInt());
    assertEquals("200", call("POST", "admin", REST + "/delete", "id", id)[0]);
    assertEquals(-1, json(call("POST", "admin", REST + "/info", "eventId", "12")[1]).get("id").asInt());
    // The form endpoints report each refusal as one error message: an unknown user, an empty path,
    // or a missing file.
    assertEquals("No such user >>nobody<<", error("/addupdate", "id", "0", "user", "nobody", "event", "12", "path", f.getPath()));
    assertEquals("Cannot create program with null path", error("/addupdate", "id", "0", "user", "", "event", "12", "path", ""));
    assertEquals(">>/none.sil<< does not exist or is not a file.", error("/addupdate", "id", "0", "user", "", "event", "12", "path", "/none.sil"));

    // Switching on through toggle answers with an empty body. A second toggle in the same
    // direction fails with its own message.
    assertEquals("", call("POST", "admin", REST + "/toggle", "enable", "true")[1]);
    assertEquals("Listener already running.", error("/toggle", "enable", "true"));
    assertTrue(json(send("GET", "/status", null)[1]).get("enabled").asBoolean());
    call("POST", "admin", REST + "/toggle", "enable", "false");
    assertEquals("Listener already disabled.", error("/toggle", "enable", "false"));
  }

  @Test
  public void pagesShowTheSwitchEventsAndUsers() throws Exception {
    // The older manager page shows the switch as off, the event options and the users.
    String[] page = call("GET", "admin", "/secure/admin/SILListenerManager.jspa");
    assertEquals("200", page[0]);
    assertTrue(page[1], page[1].contains("is <b>off</b>") && page[1].contains("<option value=\"-200\">Project Created</option>")
        && page[1].contains("<option value=\"" + USER + "\">Listener runner</option>"));
    // The non-admin user gets 403 on both admin pages.
    assertEquals("403", call("GET", USER, "/secure/admin/SILListenerManager.jspa")[0]);
    assertEquals("403", call("GET", USER, "/secure/admin/ListenerManagerAction.jspa")[0]);
    page = call("GET", "admin", "/secure/admin/ListenerManagerAction.jspa");
    // The newer page carries the listener REST base path under the /jira context.
    assertTrue(page[1], page[0].equals("200") && page[1].contains("\"/jira/rest/dorrizo/jjupin/latest/listener/\""));
    String links = call("GET", "admin", "/secure/admin/AdminSummary.jspa")[1];
    assertTrue(links, links.contains("/secure/admin/SILListenerManager.jspa") && links.contains("/secure/admin/ListenerManagerAction.jspa"));
  }

  /**
   * Posts a form as admin to one of the older endpoints and returns the error message from its
   * JSON answer.
   */
  private static String error(String path, String... form) throws Exception {
    return json(call("POST", "admin", REST + path, form)[1]).get("error").getTextValue();
  }

  /**
   * Looks up the listener controller bean in the plugin's context and uses reflection to call one
   * of its public no-argument methods by name.
   */
  private static void controller(String method) throws Exception {
    Object controller = host().getPlugin("com.dorrizo.jira.plugins.jjupin").getContext().getBean("silListenerController");
    controller.getClass().getMethod(method).invoke(controller);
  }

  private static File script(String name, String code) throws Exception {
    // Writes the code to silprograms/<name>.sil under the host home in UTF-8, replacing any
    // earlier file with that name.
    File f = new File(home(), "silprograms/" + name + ".sil");
    FileUtils.writeStringToFile(f, code, "UTF-8");
    return f;
  }

  private static File out(String name) throws Exception {
    // Only names the output file; the script creates it when it prints.
    return new File(home(), name + ".txt");
  }

  private static String listenerScript(long event, String user, File path) {
    // Builds the JSON body for a listener script. An empty user is sent as an empty username,
    // which the tests show runs the script as the user who raised the event.
    return "{\"eventId\":" + event + ",\"path\":\"" + path + "\",\"user\":{\"username\":\"" + user + "\"}}";
  }

  private static String[] send(String method, String path, String body) throws Exception {
    // Sends the call as admin.
    return send("admin", method, path, body);
  }

  /** The user's call to the listener REST with a JSON body (or none); the HTTP status and body. */
  private static String[] send(String user, String method, String path, String body) throws Exception {
    return callJson(method, user, REST + path, body);
  }
}
