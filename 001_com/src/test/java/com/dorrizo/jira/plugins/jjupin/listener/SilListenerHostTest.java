package com.dorrizo.jira.plugins.jjupin.listener;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.json;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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

  private static final String REST = "/rest/dorrizo/jjupin/latest/listener";
  private static final String USER = "lsn-runner";

  @BeforeClass
  public static void setUp() throws Exception {
    host().getJira().getUsers().addUser(ImmutableUser.newUser().name(USER).displayName("Listener runner").emailAddress(USER + "@localhost")
        .active(true).toUser(), USER);
    ComponentAccessor.getProjectManager().createProject("Listened", "LSN", "", "admin", null, null, null);
    // the launch step behind the licence check: the first sync records the listener's state
    controller("sync");
  }

  @AfterClass
  public static void switchOff() throws Exception {
    for (JsonNode s : json(send("GET", "/scripts", null)[1])) {
      send("DELETE", "/scripts/" + s.get("id").asLong(), null);
    }
    send("POST", "/status", "{\"enabled\":false}");
  }

  @Test
  public void issueUpdatedRunsItsScriptsAsTheirUsersOnTheIssueAndNothingOnceSwitchedOff() throws Exception {
    String script = "printInFile(\"%s\", argv[0] + \"|\" + argv[1] + \"|\" + argv[2] + \"|\" + key + \"|\" + summary + \"|\" + currentUser());";
    File asRunner = script("upd-runner", String.format(script, out("upd-runner")));
    File asCaller = script("upd-caller", String.format(script, out("upd-caller")));
    assertEquals("200", send("POST", "/status", "{\"enabled\":true}")[0]);
    assertEquals("200", send("POST", "/scripts", listenerScript(2, USER, asRunner))[0]);
    assertEquals("200", send("POST", "/scripts", listenerScript(2, "", asCaller))[0]);
    String key = runScript("admin", null, "return createIssue(\"LSN\", \"\", \"Task\", \"First\");").get(0);

    runScript("admin", key, "summary = \"Changed\"; raiseEvent(\"Issue Updated\", key, \"admin\");");
    assertEquals("admin|2|Issue Updated|" + key + "|Changed|" + USER, FileUtils.readFileToString(out("upd-runner"), "UTF-8").trim());
    assertEquals("admin|2|Issue Updated|" + key + "|Changed|admin", FileUtils.readFileToString(out("upd-caller"), "UTF-8").trim());

    assertEquals("200", send("POST", "/status", "{\"enabled\":false}")[0]);
    runScript("admin", key, "raiseEvent(\"Issue Updated\", key, \"admin\");");
    assertEquals(1, FileUtils.readLines(out("upd-runner"), "UTF-8").size());
  }

  @Test
  public void switchIsKeptOverStopAndLaunch() throws Exception {
    assertEquals("200", send("POST", "/status", "{\"enabled\":true}")[0]);
    controller("disableSilent"); // as the plugin's stop does
    assertFalse(json(send("GET", "/status", null)[1]).get("enabled").asBoolean());
    controller("sync");
    assertTrue(json(send("GET", "/status", null)[1]).get("enabled").asBoolean());

    assertEquals("200", send("POST", "/status", "{\"enabled\":false}")[0]);
    controller("sync");
    assertFalse(json(send("GET", "/status", null)[1]).get("enabled").asBoolean());
    assertEquals("401", send(USER, "POST", "/status", "{\"enabled\":true}")[0]);
  }

  private static void controller(String method) throws Exception {
    Object controller = host().getPlugin("com.dorrizo.jira.plugins.jjupin").getContext().getBean("silListenerController");
    controller.getClass().getMethod(method).invoke(controller);
  }

  private static File script(String name, String code) throws Exception {
    File f = new File(home(), "silprograms/" + name + ".sil");
    FileUtils.writeStringToFile(f, code, "UTF-8");
    return f;
  }

  private static File out(String name) throws Exception {
    return new File(home(), name + ".txt");
  }

  private static String listenerScript(long event, String user, File path) {
    return "{\"eventId\":" + event + ",\"path\":\"" + path + "\",\"user\":{\"username\":\"" + user + "\"}}";
  }

  private static String[] send(String method, String path, String body) throws Exception {
    return send("admin", method, path, body);
  }

  /** The user's call to the listener REST with a JSON body (or none); the HTTP status and body. */
  private static String[] send(String user, String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(host().getBaseUrl() + REST + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    c.setRequestProperty("Accept", "application/json");
    if (body != null) {
      c.setRequestProperty("Content-Type", "application/json");
      c.setDoOutput(true);
      try (OutputStream o = c.getOutputStream()) {
        o.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = c.getResponseCode();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      if (in != null) {
        for (int b; (b = in.read()) >= 0;) {
          bytes.write(b);
        }
      }
    }
    return new String[] { String.valueOf(status), bytes.toString("UTF-8") };
  }
}
