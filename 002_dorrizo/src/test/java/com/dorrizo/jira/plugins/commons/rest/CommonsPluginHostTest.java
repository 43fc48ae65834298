/*
 * Exercises the commons plugin over HTTP against one host per JVM, started lazily by HostFixture,
 * mostly as the admin user. Scripts run asynchronously: a runScript, runFileScript or checkScript
 * POST answers a key, and HostFixture.result polls getResult until the run ends. The explorer test
 * is an ordered sequence in which each step works on what the previous one created. The other
 * tests cover the plugin's start and stop, syntax checks, editor settings and usage, and the error
 * answers. In the first test the fixture host is stopped and then restarted.
 */
package com.dorrizo.jira.plugins.commons.rest;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.commons;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.result;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import com.dorrizo.jira.testing.HostFixture;

/**
 * The commons plugin in the stand-in host: its start, its script REST, its file explorer and editor support.
 */
public class CommonsPluginHostTest {

  /**
   * Base of the plugin's REST paths; HostFixture.commons prefixes the same path itself.
   */
  private static final String API = "/rest/dorrizo/commons/latest";

  @Test
  public void startLaunchesThePluginAndStopUndoesIt() throws Exception {
    // Starting the plugin creates the silprograms folder in the home, and the explorer tests use
    // it as their root.
    assertTrue(new File(home(), "silprograms").isDirectory());
    // Index 1 of call's result is the body; the checks look for a quoted name with an opening
    // parenthesis from each of three routine groups.
    String keywords = call("GET", "admin", API + "/ace/keywords")[1];
    assertTrue(keywords.contains("\"addComment(") && keywords.contains("\"gadget_createInput(") && keywords.contains("\"substring("));

    // The class loader is taken before the stop, since calling host() afterwards would start a new
    // host with a new plugin.
    ClassLoader plugin = host().getPlugin("com.dorrizo.jira.plugins.commons").getClassLoader();
    HostFixture.stop();
    // Loading through the old plugin's loader reaches the registry that plugin used, where the
    // gadget routine is gone after the stop.
    Class<?> registry = plugin.loadClass("com.dorrizo.sil.lang.RoutineRegistry");
    assertFalse((Boolean) registry.getMethod("exists", String.class).invoke(null, "gadget_createInput"));
    // runScript calls host() again, so a new host is started and still runs scripts.
    assertEquals(Arrays.asList("ok"), runScript("admin", null, "return \"ok\";"));
  }

  @Test
  public void runsPostedAndSavedScriptsWithArguments() throws Exception {
    // 1 + 2 gives "3", and argv[0] is the single args field, "x".
    assertEquals(Arrays.asList("3", "x"), runScript("admin", null, "return 1 + 2, argv[0];", "x"));

    // mkfile in the silprog tree takes a path relative to the home; the script returns its first
    // argument twice.
    commons("/admin/mkfile", "tree", "silprog", "path", "silprograms/twice.sil", "text", "return argv[0] + argv[0];");
    // runFileScript takes the absolute path and answers only a key; with args "ab" the result is
    // "abab".
    JsonNode key = commons("/api/runFileScript", "scriptPath", new File(home(), "silprograms/twice.sil").getPath(), "args", "ab");
    assertEquals(Arrays.asList("abab"), result("admin", key.get("key").asText()));
  }

  @Test
  public void checksReportSyntaxErrorsWithTheirLine() throws Exception {
    // The error is on the code's second line, and errLine counts from 1.
    JsonNode checked = commons("/utils/check", "codetocheck", "number a = 1;\nnumber b = ;");
    assertEquals(2, checked.get(0).get("errLine").asInt());

    JsonNode key = commons("/api/checkScript", "script", "number a = 1;\nnumber b = ;");
    String error = result("admin", key.get("key").asText()).get(0);
    assertTrue(error, error.startsWith("ERROR: ") && error.contains("line 2"));
  }

  @Test
  public void explorerManagesTheSilHome() throws Exception {
    commons("/admin/mkdir", "tree", "silprog", "path", "silprograms/lib");
    commons("/admin/mkfile", "tree", "silprog", "path", "silprograms/lib/a.sil", "text", "return 1;");
    // savefile replaces the text mkfile wrote, as getfile then shows.
    commons("/admin/savefile", "tree", "silprog", "path", "silprograms/lib/a.sil", "text", "return 2;", "timestamp", "0");
    assertEquals("return 2;", commons("/admin/getfile", "tree", "silprog", "path", "silprograms/lib/a.sil").get("text").asText());
    // newName is a bare file name, so the file stays in the same folder.
    commons("/admin/rename", "tree", "silprog", "path", "silprograms/lib/a.sil", "newName", "b.sil");
    assertTrue(commons("/admin/search", "tree", "silprog", "path", "silprograms", "name", "b").toString().contains("silprograms/lib/b.sil"));
    // csPath in tree answers is relative to the home, with forward slashes.
    assertEquals("silprograms/lib/b.sil", commons("/admin/gettree", "tree", "silprog", "path", "silprograms/lib").get("files").get(0).get("csPath").asText());
    commons("/admin/mkdir", "tree", "silprog", "path", "silprograms/lib/deep");
    commons("/admin/mkfile", "tree", "silprog", "path", "silprograms/lib/deep/c.sil", "text", "");
    // getsubtree takes an absolute path in its name field, unlike the other explorer calls.
    String deep = new File(home(), "silprograms/lib/deep/c.sil").getAbsolutePath();
    assertTrue(commons("/admin/getsubtree", "tree", "silprog", "name", deep).findValuesAsText("csPath").contains("silprograms/lib/deep/c.sil"));
    // Deleting a missing path answers an error field naming the path rather than failing the HTTP
    // call.
    assertEquals("silprograms/lib/deep/none/deep does not exist.",
        commons("/admin/delete", "tree", "silprog", "path", "silprograms/lib/deep/none/deep").get("error").asText());
    // A root folder such as silprograms is refused by rename, again as an error field.
    assertEquals("Cannot rename a root folder",
        commons("/admin/rename", "tree", "silprog", "path", "silprograms", "newName", "renamed").get("error").asText());
    // The failed delete and rename left the deep file in place.
    assertTrue(new File(home(), "silprograms/lib/deep/c.sil").exists());
    commons("/admin/delete", "tree", "silprog", "path", "silprograms/lib/b.sil");
    assertFalse(new File(home(), "silprograms/lib/b.sil").exists());
    // New files must sit inside a root folder, so a bare c.sil is refused.
    assertEquals("You are not allowed to create files in the root folder",
        commons("/admin/mkfile", "tree", "silprog", "path", "c.sil", "text", "").get("error").asText());
  }

  @Test
  public void editorSettingsAndUsageAreServed() throws Exception {
    // A value stored with setEditorSetting appears under its key in getEditorSettings.
    commons("/ace/setEditorSetting", "key", "theme", "value", "dark");
    assertEquals("dark", commons("/ace/getEditorSettings").get("theme").asText());
    // Asking for the usage of a file that does not exist still answers, with an empty Listeners
    // list.
    JsonNode usage = commons("/usage/getUsage", "path", new File(home(), "silprograms/none.sil").getPath());
    assertEquals(0, usage.get("usage").get("Listeners").size());
  }

  @Test
  public void errorPathsAreAnswered() throws Exception {
    // With no credentials, and as the user nobody, the call gets 401 before any script runs.
    assertEquals("401", call("POST", null, API + "/api/runScript", "script", "return 1;")[0]);
    assertEquals("401", call("POST", "nobody", API + "/api/runScript", "script", "return 1;")[0]);
    // A syntax error arrives in the error field, which runScript turns into an "ERROR: " value.
    assertTrue(runScript("admin", null, "return (;").get(0).startsWith("ERROR: "));
    // An issue key that does not resolve also ends in an error value.
    assertTrue(runScript("admin", "NOPE-1", "return summary;").get(0).startsWith("ERROR: "));
    assertEquals("Path /no/such.sil is not valid", commons("/api/runFileScript", "scriptPath", "/no/such.sil").get("error").asText());
    // checkSILFiles answers per path, and a path outside the home gets an error entry instead of a
    // check.
    assertEquals("/etc/passwd is outside the SIL home directory",
        commons("/utils/checkSILFiles", "filepaths", "/etc/passwd").get("results").get("/etc/passwd").get(0).get("error").asText());
  }
}
