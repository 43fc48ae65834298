/*
 * Drives the plugin's SIL scheduling through a running host over HTTP: Jira services under
 * /service, in both JSON and older form style, and ad-hoc jobs under /scheduler. Each test writes
 * SIL scripts into the host's home directory, and those scripts append lines to a text file there,
 * so the file's line count tells how often a script ran. waitFor polls that count. JSON requests
 * go out as admin through send, form requests through call, and each reply is a status and body
 * pair. The user created before all tests is shared by every test, both as the service runner and
 * as the non-admin caller.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.service;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.callJson;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.crowd.embedded.impl.ImmutableUser;

/**
 * SIL on a schedule through the host: SIL services as Jira services managed over the plugin's /service REST,
 * and ad-hoc jobs over /scheduler.
 */
public class SilScheduleHostTest {

  /**
   * Base path put in front of every plugin endpoint below.
   */
  private static final String REST = "/rest/dorrizo/jjupin/latest";
  /**
   * Runs the services, and as a non-administrator it is the caller expected to get 401 and 403.
   */
  private static final String USER = "sched-runner";

  @BeforeClass
  public static void runAsUser() throws Exception {
    // Registered once for the whole class, so every test can rely on this user existing.
    host().getJira().getUsers().addUser(ImmutableUser.newUser().name(USER).displayName("Runner").emailAddress(USER + "@localhost")
        .active(true).toUser(), USER);
  }

  @Test
  public void serviceAddedRunsAsItsUserEditedRunsTheNewScriptRemovedStops() throws Exception {
    // The expected output line is the user twice: once from currentUser() and once from argv[0],
    // which the assertion below expects the service to fill with its user.
    File first = script("svc-first", "printInFile(\"" + out("svc-first") + "\", currentUser() + \" \" + argv[0]);");
    File second = script("svc-second", "printInFile(\"" + out("svc-second") + "\", \"second\");");

    String[] added = send("POST", "/service/services", service(first, "1s", USER));
    // The reply body is the assertion message, so a failed add shows the server's own reply.
    assertEquals(added[1], "200", added[0]);
    long id = json(added[1]).get("id").asLong();
    waitFor("svc-first", 1);
    assertEquals(USER + " " + USER, FileUtils.readLines(out("svc-first"), "UTF-8").get(0));
    JsonNode listed = json(send("GET", "/service/services", null)[1]);
    // The listed name is the script's file name, taken from the JSON that service builds, followed
    // by the interval and the user.
    assertEquals("svc-first.sil 1s " + USER, name(listed, id));

    // the launch step behind the licence check: the services are created anew and run on
    refresh();
    // Counting after the refresh and then waiting for one more line proves that the recreated
    // service keeps running.
    int runs = lines("svc-first");
    waitFor("svc-first", runs + 1);

    assertEquals("200", send("PUT", "/service/services/" + id, service(second, "1s", USER))[0]);
    waitFor("svc-second", 1);
    runs = lines("svc-second");
    // With a 1s interval, the 2.2s sleep covers two periods, and the assertion allows one more
    // line for a run already under way at deletion.
    assertEquals("200", send("DELETE", "/service/services/" + id, null)[0]);
    Thread.sleep(2200);
    assertTrue(lines("svc-second") <= runs + 1);
    // null from name means the id is no longer listed.
    assertNull(name(json(send("GET", "/service/services", null)[1]), id));
  }

  @Test
  public void servicesRefuseBadInputWithTheirMessages() throws Exception {
    File ok = script("svc-never", "return 1;");
    // One request with three bad fields (a missing file, a zero interval and an unknown user) gets
    // all three messages together in fieldErrors.
    String[] r = send("POST", "/service/services", service(new File(home(), "none.sil"), "0s", "nobody"));
    assertEquals("400", r[0]);
    JsonNode errors = json(r[1]).get("fieldErrors");
    assertEquals("There is no such user.", errors.get("user").getTextValue());
    assertEquals("The script file does not exist.", errors.get("path").getTextValue());
    assertEquals("Give an interval longer than zero.", errors.get("interval").getTextValue());
    // A blank path and an unparsable interval get messages different from a missing file and a
    // zero interval.
    errors = json(send("POST", "/service/services", "{\"name\":\"n\",\"path\":\" \",\"interval\":\"soon\",\"user\":{\"username\":\"admin\"}}")[1]).get("fieldErrors");
    assertEquals("Choose the script to run.", errors.get("path").getTextValue());
    assertEquals("The interval is not valid, e.g. 1h 30m.", errors.get("interval").getTextValue());
    // Leaving the interval out gets the same message as "0s".
    assertEquals("Give an interval longer than zero.", json(send("POST", "/service/services", "{\"path\":\"" + ok + "\",\"user\":{\"username\":\"admin\"}}")[1])
        .get("fieldErrors").get("interval").getTextValue());
    // The id 987654 stands for a service that does not exist, and PUT and DELETE report it with
    // different messages.
    r = send("PUT", "/service/services/987654", service(ok, "1h", "admin"));
    assertEquals("400", r[0]);
    assertEquals("There is no SIL service with this id.", json(r[1]).get("error").getTextValue());
    r = send("DELETE", "/service/services/987654", null);
    assertEquals("400", r[0]);
    assertEquals("The SIL service could not be saved.", json(r[1]).get("error").getTextValue());
    // A user who is not an administrator is refused with 401.
    assertEquals("401", call("GET", USER, REST + "/service/services")[0]);
  }

  @Test
  public void olderFormEndpointsKeepServicesInMinutes() throws Exception {
    File ok = script("svc-form", "return 1;");
    JsonNode added = json(call("POST", "admin", REST + "/service/add", "name", "form", "user", "admin", "delay", "5", "path", ok.getPath())[1]);
    // The reply holds the whole service list and the index of the service just changed.
    JsonNode service = added.get("services").get(added.get("index").asInt());
    assertEquals(5, service.get("delay").asInt());
    long id = service.get("id").asLong();
    assertEquals(ok.getPath(), json(call("POST", "admin", REST + "/service/info", "id", "" + id)[1]).get("path").getTextValue());
    JsonNode updated = json(call("POST", "admin", REST + "/service/update", "id", "" + id, "user", USER, "delay", "7", "path", ok.getPath())[1]);
    assertEquals(7, updated.get("services").get(updated.get("index").asInt()).get("delay").asInt());
    assertEquals("200", call("POST", "admin", REST + "/service/delete", "id", "" + id)[0]);
    // info answers an unknown id with an id of -1 rather than an error status.
    assertEquals(-1, json(call("POST", "admin", REST + "/service/info", "id", "" + id)[1]).get("id").asInt());

    assertEquals("No such user >>nobody<<", error(REST + "/service/add", "name", "f", "user", "nobody", "delay", "5", "path", ok.getPath()));
    assertEquals("Cannot create program with null path", error(REST + "/service/add", "name", "f", "user", "admin", "delay", "5", "path", ""));
    assertEquals(">>/none.sil<< does not exist or is not a file.", error(REST + "/service/update", "id", "" + id, "user", "admin", "delay", "5", "path", "/none.sil"));
    File bad = script("svc-bad", "return (;");
    String parse = error(REST + "/service/add", "name", "f", "user", "admin", "delay", "5", "path", bad.getPath());
    // In "return (;" the ";" is the ninth character, hence column 9 in the parser's message.
    assertTrue(parse, parse.startsWith("Encountered \" \";\" \"; \"\" at line 1, column 9."));
  }

  @Test
  public void jobAddedWithTheSchedulerRunsIsListedAndRemoved() throws Exception {
    File job = script("job", "printInFile(\"" + out("job") + "\", argv[0] + argv[1]);");
    // Three kinds of job: repeating every second, a single run after 1h, and a cron expression.
    // The arguments " a  b" have extra spaces and still become [a, b].
    assertEquals("200", call("POST", "admin", REST + "/scheduler/add", "schedule", "1s", "repeatable", "true", "silFile", job.getPath(),
        "arguments", " a  b")[0]);
    assertEquals("200", call("POST", "admin", REST + "/scheduler/add", "schedule", "1h", "silFile", job.getPath(), "arguments", "c")[0]);
    assertEquals("200", call("POST", "admin", REST + "/scheduler/add", "schedule", "0 0 3 * * ?", "silFile", job.getPath(), "arguments", "d")[0]);
    // Two lines can only come from the repeating job, since the other two are not due within the
    // wait.
    waitFor("job", 2);
    // argv[0] + argv[1] gives "ab", so the blanks around the arguments were dropped.
    assertEquals("ab", FileUtils.readLines(out("job"), "UTF-8").get(0));
    JsonNode jobs = json(send("GET", "/scheduler/jobs", null)[1]);
    String list = jobs.toString();
    assertEquals(list, 3, jobs.size());
    // The listing marks each kind with a prefix: R for repeating, S for single and C for cron.
    assertTrue(list, list.contains("\"key\":\"" + job.getPath() + " [a, b]\"") && list.contains("\"schedule\":\"R 1s\""));
    assertTrue(list, list.contains("\"schedule\":\"S 1h\"") && list.contains("\"schedule\":\"C 0 0 3 * * ?\""));
    for (JsonNode j : jobs) {
      assertEquals("200", send("DELETE", "/scheduler/jobs/" + j.get("id").asLong(), null)[0]);
    }
    assertEquals("[]", send("GET", "/scheduler/jobs", null)[1]);

    // A missing script gets 404, while an unparsable schedule or a zero interval gets 406.
    assertEquals("404", call("POST", "admin", REST + "/scheduler/add", "schedule", "1s", "silFile", "/none.sil")[0]);
    assertEquals("406", call("POST", "admin", REST + "/scheduler/add", "schedule", "every day", "silFile", job.getPath())[0]);
    assertEquals("406", call("POST", "admin", REST + "/scheduler/add", "schedule", "0s", "silFile", job.getPath())[0]);
  }

  @Test
  public void servicesPageOffersTheUsersToAdministratorsOnly() throws Exception {
    String[] page = call("GET", "admin", "/secure/admin/SILServiceManager.jspa");
    assertEquals("200", page[0]);
    // The page offers the runner by display name and points its form at the JSON endpoint.
    assertTrue(page[1], page[1].contains("<option value=\"" + USER + "\">Runner</option>") && page[1].contains(REST + "/service/services\""));
    assertEquals("403", call("GET", USER, "/secure/admin/SILServiceManager.jspa")[0]);
  }

  private static File script(String name, String code) throws Exception {
    // Overwrites any earlier script of the same name.
    File f = new File(home(), "silprograms/" + name + ".sil");
    FileUtils.writeStringToFile(f, code, "UTF-8");
    return f;
  }

  private static File out(String name) throws Exception {
    return new File(home(), name + ".txt");
  }

  private static int lines(String name) throws Exception {
    // A missing file counts as zero runs, so waiting can begin before the first run.
    return out(name).exists() ? FileUtils.readLines(out(name), "UTF-8").size() : 0;
  }

  private static void waitFor(String name, int lines) throws Exception {
    // Polls at most 50 times, 100ms apart, which is about 5 seconds, and stops as soon as enough
    // lines exist.
    for (int i = 0; i < 50 && lines(name) < lines; i++) {
      Thread.sleep(100);
    }
    assertTrue(name + " ran " + lines(name) + " times", lines(name) >= lines);
  }

  private static String service(File path, String interval, String user) {
    // The name field is the file name, e.g. svc-first.sil, which is what the listing check
    // expects.
    return "{\"name\":\"" + path.getName() + "\",\"path\":\"" + path + "\",\"interval\":\"" + interval + "\",\"user\":{\"username\":\"" + user + "\"}}";
  }

  /** The service's name, interval and user as listed, or null if it is not. */
  private static String name(JsonNode services, long id) {
    for (JsonNode s : services) {
      if (s.get("id").asLong() == id) {
        return s.get("name").getTextValue() + " " + s.get("interval").getTextValue() + " " + s.get("user").get("username").getTextValue();
      }
    }
    return null;
  }

  private static String error(String path, String... form) throws Exception {
    // Form errors come back as a JSON object with an error text.
    return json(call("POST", "admin", path, form)[1]).get("error").getTextValue();
  }

  private static void refresh() throws Exception {
    // The bean is looked up by name in the plugin's context and its method is called by
    // reflection, so only these two names tie the test to it.
    Object scripts = host().getPlugin("com.dorrizo.jira.plugins.jjupin").getContext().getBean("serviceSilScriptService");
    scripts.getClass().getMethod("refreshServices").invoke(scripts);
  }

  /** The admin's call with a JSON body (or none); the HTTP status and body. */
  private static String[] send(String method, String path, String body) throws Exception {
    return callJson(method, "admin", REST + path, body);
  }
}
