/*
 * Exercises the jjupin administration pages over HTTP as admin: the parameters page (web service,
 * run-as user, default filename, remote systems) and the advanced page (runner values, startup
 * script, script cache). Each test posts a form, then checks the saved file, the page shown on the
 * next visit, or the plugin state reached by reflection. Values are put back in finally blocks so
 * later test classes see the earlier settings. A non-admin user is created to check access is
 * refused.
 */
package com.dorrizo.jira.plugins.jjupin.ui.admin.mgr;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.crowd.embedded.impl.ImmutableUser;

/**
 * The jjupin configuration pages through the host, as an administrator uses them: what a page saves is what
 * the next visit shows and what the plugin then reads.
 */
public class ConfigurationPagesHostTest {

  /**
   * Parameters page; posts need action=submit for the values to be saved.
   */
  private static final String PARAMETERS = "/secure/admin/AdminPageResources.jspa";
  /**
   * Advanced page base path. The save and clearCache commands go through "!name.jspa", and the
   * page view through ".jspa".
   */
  private static final String ADVANCED = "/secure/admin/AdvancedConfiguration";

  @BeforeClass
  public static void aUserWhoIsNoAdministrator() throws Exception {
    // Created without administrator rights; the pages must answer 403 for this user.
    host().getJira().getUsers().addUser(ImmutableUser.newUser().name("pageuser").displayName("pageuser")
        .emailAddress("pageuser@localhost").active(true).toUser(), "pageuser");
  }

  @Test
  public void parametersPageSavesTheWebServiceAndTheRemoteSystems() throws Exception {
    String saved = call("POST", "admin", PARAMETERS, "action", "submit", "prm_WSEnabled", "true", "prm_WSRunAs", "runner",
        "prm_Default filename", "mine", "wsClientProperties", "far away{;}http://127.0.0.1:1/jira{;}bob{;}p\\w{|}near{;}http://127.0.0.1:2/jira{;}ann{;}")[1];
    assertTrue(saved, saved.contains("Saved at"));
    try {
      Properties ws = new Properties();
      // Each system is stored under its name for the URL, and under name.user and name.password.
      try (InputStream in = new FileInputStream(new File(home(), "kepler/ws-client.properties"))) {
        ws.load(in);
      }
      assertEquals("http://127.0.0.1:1/jira", ws.getProperty("far away"));
      assertEquals("bob", ws.getProperty("far away.user"));
      // The backslash survives the properties round trip, so the stored password is exactly p\w.
      assertEquals("p\\w", ws.getProperty("far away.password"));
      assertEquals("ann", ws.getProperty("near.user"));
      assertEquals("", ws.getProperty("near.password"));

      String page = call("GET", "admin", PARAMETERS)[1];
      assertTrue(page, page.contains("<option value=\"true\" selected>"));
      assertTrue(page, page.contains("name=\"prm_WSRunAs\" value=\"runner\""));
      assertTrue(page, page.contains("value=\"mine\""));
      // The textarea shows the systems back in the same encoded form they were posted in.
      assertTrue(page, page.contains(">far away{;}http://127.0.0.1:1/jira{;}bob{;}p\\w{|}near{;}http://127.0.0.1:2/jira{;}ann{;}</textarea>"));
    } finally {
      // Restores the web service and filename values; the remote systems file is left as saved.
      call("POST", "admin", PARAMETERS, "action", "submit", "prm_WSEnabled", "false", "prm_WSRunAs", "", "prm_Default filename", "unnamed");
    }
  }

  @Test
  public void parametersPageRefusesARemoteSystemWithoutNameOrUserAndSavesNothing() throws Exception {
    String refused = call("POST", "admin", PARAMETERS, "action", "submit", "prm_WSRunAs", "nobody",
        "wsClientProperties", "{;}http://127.0.0.1:1/jira{;}{;}")[1];
    // Both messages are reported together, joined with no separator.
    assertTrue(refused, refused.contains("Can not have empty name for a remote system.Can not have empty user for a remote system."));
    // The run-as user posted with the refused systems is not kept, so a refusal saves none of the
    // form.
    assertFalse(call("GET", "admin", PARAMETERS)[1].contains("name=\"prm_WSRunAs\" value=\"nobody\""));
  }

  @Test
  public void advancedPageSavesTheRunnerValuesAndTheStartupScript() throws Exception {
    String saved = call("POST", "admin", ADVANCED + "!save.jspa", "noThreads", "5", "timeToLive", "2", "checkpointIntvl", "10",
        "startupScript", "/opt/start.sil")[1];
    assertTrue(saved, saved.contains("The configuration was saved."));
    try {
      String page = call("GET", "admin", ADVANCED + ".jspa")[1];
      assertTrue(page, page.contains("name=\"noThreads\" value=\"5\""));
      assertTrue(page, page.contains("name=\"timeToLive\" value=\"2\""));
      assertTrue(page, page.contains("name=\"checkpointIntvl\" value=\"10\""));
      assertTrue(page, page.contains("name=\"startupScript\" value=\"/opt/start.sil\""));
    } finally {
      // Puts back the runner values 3, 1 and 5 and an empty startup script.
      call("POST", "admin", ADVANCED + "!save.jspa", "noThreads", "3", "timeToLive", "1", "checkpointIntvl", "5", "startupScript", "");
    }
    assertEquals("403", call("GET", "pageuser", PARAMETERS)[0]);
    assertEquals("403", call("GET", "pageuser", ADVANCED + ".jspa")[0]);
    // An anonymous request gets 401, while a logged-in non-administrator gets 403.
    assertEquals("401", call("GET", null, ADVANCED + ".jspa")[0]);
  }

  @Test
  public void advancedPageClearsTheScriptCache() throws Exception {
    Class<?> cache = host().getPlugin("com.dorrizo.jira.plugins.jjupin").getClassLoader().loadClass("com.dorrizo.sil.lang.executors.ScriptCache");
    Method entry = cache.getDeclaredMethod("getCacheEntry", String.class);
    entry.setAccessible(true);
    // getCacheEntry is static and private. Calling it makes the cache's singleton instance exist,
    // so the clear can be observed.
    entry.invoke(null, "any");
    Field instance = cache.getDeclaredField("instance");
    instance.setAccessible(true);
    assertNotNull(instance.get(null));

    String cleared = call("POST", "admin", ADVANCED + "!clearCache.jspa")[1];
    assertTrue(cleared, cleared.contains("The script cache was cleared."));
    assertFalse(cleared.contains("class=\"error\""));
    // Clearing the cache drops the singleton instance, leaving the static field null.
    assertNull(instance.get(null));
  }
}
