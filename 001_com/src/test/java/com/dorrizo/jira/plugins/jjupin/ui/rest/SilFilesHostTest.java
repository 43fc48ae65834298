/*
 * Exercises the SIL file explorer, program usage lookups, the upload servlet, custom-field usage
 * and the custom field descriptor mapping against a running host. Setup registers three views over
 * one content tree with TreeManager: "silprog" wraps it in DualStateSilFileTree, "sildirectory"
 * shows directories only, and "silgadget" shows only SIL files through a read-only wrapper; it
 * also adds the launcher's usage provider to its usage service. Tests create folders and files
 * through the commons admin endpoints, register listener scripts through the
 * listenerSilScriptService bean, and read results back over REST, polling asynchronous jobs.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.commons;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.json;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.jira.component.ComponentAccessor;
import com.dorrizo.jira.testing.HostFixture;

/**
 * jjupin's SIL file trees, where a program is used, the upload servlet, where a custom field is used and
 * the custom field descriptor mapping, through the host; the trees and the usage provider are registered as
 * JJupinLauncher's launch (behind the licence check) registers them.
 */
public class SilFilesHostTest {

  private static final String JJUPIN = "com.dorrizo.jira.plugins.jjupin";
  private static final String IO = "com.dorrizo.jira.plugins.commons.rest.io.";
  private static final String J = "/rest/dorrizo/jjupin/latest";
  /**
   * Loader of the launcher bean; plugin classes are loaded by name through it to reach the same
   * static registries the plugin uses.
   */
  private static ClassLoader plugin;
  private static String sils;

  @BeforeClass
  public static void registerTreesAndUsageProviderAsTheLaunchDoes() throws Exception {
    Object launcher = host().getPlugin(JJUPIN).getContext().getBean("jjupinLauncher");
    plugin = launcher.getClass().getClassLoader();
    Class<?> silFileTree = plugin.loadClass(IO + "SilFileTree");
    Class<?> fileTree = plugin.loadClass(IO + "FileTree");
    Object content = plugin.loadClass("com.dorrizo.jira.plugins.jjupin.ui.rest.admin.SilContentFileTree").newInstance();
    // addTree is static, so it is invoked with a null target.
    java.lang.reflect.Method add = plugin.loadClass(IO + "TreeManager").getMethod("addTree", String.class, fileTree);
    add.invoke(null, "silprog", plugin.loadClass("com.dorrizo.jira.plugins.jjupin.ui.rest.admin.DualStateSilFileTree")
        .getConstructor(silFileTree).newInstance(content));
    add.invoke(null, "sildirectory", plugin.loadClass(IO + "DirectoriesOnlyFileTree").getConstructor(fileTree).newInstance(content));
    Object readOnly = plugin.loadClass(IO + "ReadOnlyFileTree").getConstructor(fileTree).newInstance(content);
    add.invoke(null, "silgadget", plugin.loadClass(IO + "SilOnlyFileTree").getConstructor(fileTree).newInstance(readOnly));
    // usageService and jjupinUsageProvider are private fields of the launcher, read through
    // field().
    Object usageService = field(launcher, "usageService");
    usageService.getClass().getMethod("addProvider", plugin.loadClass("com.dorrizo.jira.commons.usage.UsageProvider"))
        .invoke(usageService, field(launcher, "jjupinUsageProvider"));
    sils = new File(home(), "silprograms").getPath();
  }

  /** The next test class gets a host of its own, without these registrations. */
  @AfterClass
  public static void stopTheHost() {
    HostFixture.stop();
  }

  @Test
  public void treesShowUsedAndUnusedPrograms() throws Exception {
    commons("/admin/mkdir", "tree", "silprog", "path", sils + "/trees");
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/trees/used.sil", "text", "return 1;");
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/trees/unused.sil", "text", "return 2;");
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/trees/notes.txt", "text", "a note");
    // Registering used.sil as a listener script is what makes it used; unused.sil has no listener.
    addListenerScript(sils + "/trees/used.sil", 1);

    // An empty path lists the tree's roots by their full paths, here only the silprograms folder.
    assertEquals("[" + sils + "]", names("silprog", ""));
    assertEquals("[notes.txt, unused.sil, used.sil]", names("silprog", sils + "/trees"));
    // The gadget tree shows only .sil files, so notes.txt is left out; the directory tree shows no
    // files and the folder has no subfolders.
    assertEquals("[unused.sil, used.sil]", names("silgadget", sils + "/trees"));
    assertEquals("[]", names("sildirectory", sils + "/trees"));
    // The setting persists in the host, so finally turns it back on even if the assertion fails.
    call("POST", "admin", J + "/usage/showUnused", "showUnused", "false");
    try {
      assertEquals("[used.sil]", names("silprog", sils + "/trees"));
    } finally {
      call("POST", "admin", J + "/usage/showUnused", "showUnused", "true");
    }
  }

  @Test
  public void programUsedByAListenerAndIncludedByOthersShowsBothUsages() throws Exception {
    commons("/admin/mkdir", "tree", "silprog", "path", sils + "/usage");
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/usage/lib.sil", "text", "number x = 1;");
    // main.sil includes lib.sil by a relative path and other.sil calls it by absolute path; both
    // count as included usage.
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/usage/main.sil", "text", "include \"usage/lib.sil\";\nreturn x;");
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/usage/other.sil", "text", "return call(\"\", \"" + sils + "/usage/lib.sil\");");
    // Event 2 is the one expected to be reported as "Issue Updated" below.
    addListenerScript(sils + "/usage/lib.sil", 2);
    addListenerScript(sils + "/usage/main.sil", 1);
    addListenerScript(sils + "/usage/other.sil", 1);

    JsonNode listeners = commons("/usage/getUsage", "path", sils + "/usage/lib.sil").get("usage").get("Listeners");
    assertEquals(1, listeners.size());
    assertEquals("Issue Updated", listeners.get(0).get("event").getTextValue());

    // includedUsage starts a job and returns its id; includedUsageHBT answers without "usage"
    // until the job ends.
    String id = json(call("POST", "admin", J + "/usage/includedUsage", "tree", "silprog", "path", sils + "/usage/lib.sil")[1]).get("id").asText();
    JsonNode included = json(call("POST", "admin", J + "/usage/includedUsageHBT", "id", id)[1]);
    // Polls at most 100 times, 50 ms apart, so roughly five seconds before the assertions fail.
    for (int i = 0; included.get("usage") == null && i < 100; i++) {
      Thread.sleep(50);
      included = json(call("POST", "admin", J + "/usage/includedUsageHBT", "id", id)[1]);
    }
    List<String> by = new ArrayList<String>();
    for (JsonNode u : included.get("usage").get("Included")) {
      by.add(u.get("fileName").getTextValue());
    }
    java.util.Collections.sort(by);
    assertEquals("[main.sil, other.sil]", by.toString());
  }

  @Test
  public void uploadedFileLandsInTheTree() throws Exception {
    commons("/admin/mkdir", "tree", "silprog", "path", sils + "/uploads");
    // The Windows-style client path is stripped to up.sil; an empty message to fmAfterUpload means
    // success.
    assertTrue(upload("silprog", sils + "/uploads", "C:\\work\\up.sil", "return \"uploaded\";")
        .startsWith("<script type=\"text/javascript\">window.parent.fmAfterUpload('');</script>"));
    assertEquals("return \"uploaded\";", new String(Files.readAllBytes(new File(sils, "uploads/up.sil").toPath()), StandardCharsets.UTF_8));
    assertEquals("[up.sil]", names("silprog", sils + "/uploads"));
  }

  @Test
  public void uploadRefusesParentFoldersAndUnknownTrees() throws Exception {
    // A path climbing out with ".." is refused and nothing is written outside the folder.
    assertTrue(upload("silprog", sils + "/../escape", "up.sil", "x").contains("fmAfterUpload('Invalid file name or path. Aborting.')"));
    assertFalse(new File(home(), "escape").exists());
    // The tree name is echoed with its angle brackets escaped as \x3E and \x3C inside the
    // JavaScript answer.
    assertTrue(upload("nosuch", sils, "up.sil", "x").contains("fmAfterUpload('No such tree \\x3E\\x3Enosuch\\x3C\\x3C')"));
    assertEquals("No such tree >>nosuch<<", json(call("POST", "admin", J + "/usage/includedUsage", "tree", "nosuch", "path", sils)[1])
        .get("error").getTextValue());
  }

  @Test
  public void customFieldUsedByAScriptIsFound() throws Exception {
    // Creates the float field with alias "stars" and a screen holding it; the script returns the
    // screen id for the expected JSON.
    String screen = runScript("admin", null, "createCustomField(\"fRating\", \"\", \"com.atlassian.jira.plugin.system.customfieldtypes:float\", \"\", {}, {});\n"
        + "addCustomFieldAlias(\"fRating\", \"stars\"); number id = createScreen(\"Rating screen\", \"\");\n"
        + "addFieldToScreen(\"Rating screen\", \"fRating\"); return id;").get(0);
    String cfId = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("fRating").getId();
    JsonNode usage = json(call("POST", "admin", J + "/cfusage/searchCfUsage", "cfId", cfId)[1]);
    // No projects were given to the custom field, so its projects type is ALL.
    assertEquals("fRating [\"stars\"] {\"" + screen + "\":\"Rating screen\"} ALL", usage.get("customFieldName").getTextValue() + " " + usage.get("aliases")
        + " " + usage.get("screens") + " " + usage.get("projectsType").getTextValue());

    commons("/admin/mkdir", "tree", "silprog", "path", sils + "/cf");
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/cf/reads.sil", "text", "number r = stars;\nreturn r;");
    commons("/admin/mkfile", "tree", "silprog", "path", sils + "/cf/main.sil", "text", "include \"cf/reads.sil\";\nreturn 1;");
    // Only main.sil is a listener; reads.sil is reached through its include and is the file
    // reading the field by its alias.
    addListenerScript(sils + "/cf/main.sil", 1);
    String page = call("GET", "admin", "/secure/admin/CustomFieldUsage.jspa")[1];
    assertTrue(page, page.contains("<td>fRating</td><td>" + cfId + "</td>"));
    page = call("GET", "admin", "/secure/admin/SILCustomFileldManager.jspa")[1];
    assertTrue(page, page.contains("customfieldtypes:float</td>\n    <td>fRating<br></td>"));

    // the runner of the scan is made at the launch, behind the licence check: made here as doAtLaunch makes it
    plugin.loadClass("com.dorrizo.jira.plugins.jjupin.threading.AsyncJJupinRunner").getMethod("init").invoke(null);
    // initLoadScripts returns a job id; loadScriptsResults has no "files" until the scan finishes,
    // so it is polled like the usage job.
    String id = json(call("POST", "admin", J + "/cfusage/initLoadScripts", "cfId", cfId)[1]).get("id").asText();
    JsonNode found = json(call("POST", "admin", J + "/cfusage/loadScriptsResults", "id", id)[1]);
    for (int i = 0; found.get("files") == null && i < 100; i++) {
      Thread.sleep(50);
      found = json(call("POST", "admin", J + "/cfusage/loadScriptsResults", "id", id)[1]);
    }
    assertEquals(1, found.get("files").size());
    assertEquals("reads.sil", found.get("files").get(0).get("name").getTextValue());
  }

  @Test
  public void savedMappingIsReadBackByTheRegistry() throws Exception {
    // Maps a custom field type key to an adapter key; the registry must then return the adapter
    // factory for that key.
    assertEquals("200", call("POST", "admin", J + "/cfd/save", "cfid", "com.example:rating", "adapterKey", "sil.adapters.cf.number")[0]);
    Class<?> registry = plugin.loadClass("com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry");
    Object factory = registry.getMethod("getCustomFieldTypeAdapterFactory", String.class).invoke(null, "com.example:rating");
    assertEquals("sil.adapters.cf.number", factory.getClass().getMethod("getKey").invoke(factory));
    assertEquals("200", call("POST", "admin", J + "/cfd/save", "cfid", "com.example:choices", "adapterKey", "sil.adapters.cf.multioption")[0]);
    factory = registry.getMethod("getCustomFieldTypeAdapterFactory", String.class).invoke(null, "com.example:choices");
    // The multi-option adapter's factory reports this conversion name.
    assertEquals("Option[] -> string[]", factory.getClass().getMethod("getName").invoke(factory));
  }

  @Test
  public void directoryInPlaceOfTheMappingFileIsAnError() throws Exception {
    File mapping = new File(home(), "kepler/cfmapping.properties");
    File kept = new File(home(), "kepler/cfmapping.kept");
    // Any real mapping file is moved aside first so a directory can take its place.
    assertTrue(!mapping.exists() || mapping.renameTo(kept));
    assertTrue(mapping.mkdirs());
    try {
      String[] answer = call("POST", "admin", J + "/cfd/save", "cfid", "com.example:rating", "adapterKey", "sil.adapters.cf.number");
      assertEquals("500", answer[0]);
      assertTrue(answer[1], answer[1].contains("already exists in the Kepler folder"));
    } finally {
      // The directory is removed and the kept file restored whatever the outcome.
      assertTrue(mapping.delete());
      assertTrue(!kept.exists() || kept.renameTo(mapping));
    }
  }

  private static void addListenerScript(String path, long event) throws Exception {
    Object service = host().getPlugin(JJUPIN).getContext().getBean("listenerSilScriptService");
    Class<?> script = plugin.loadClass("com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript");
    // A listener script with id -1, empty second argument, the program's path and the event
    // number, added straight to the service.
    service.getClass().getMethod("add", script).invoke(service,
        script.getConstructor(long.class, String.class, String.class, long.class).newInstance(-1L, "", path, event));
  }

  /** The names the explorer lists in a tree at a path (its roots' paths for an empty path). */
  private static String names(String tree, String path) throws Exception {
    List<String> names = new ArrayList<String>();
    for (JsonNode f : commons("/admin/gettree", "tree", tree, "path", path).get("files")) {
      // Roots are named by full path, entries inside a folder by their file name.
      names.add(f.get(path.isEmpty() ? "filePath" : "name").getTextValue());
    }
    java.util.Collections.sort(names);
    return names.toString();
  }

  /** A multipart post to the upload servlet, as the file manager's form sends it; the answer. */
  private static String upload(String tree, String path, String fileName, String text) throws Exception {
    // Authenticates with Basic as admin; the servlet answers with a script calling fmAfterUpload
    // with an error text, empty on success.
    PostMethod post = new PostMethod(host().getBaseUrl() + "/plugins/servlet/jjupin/upload");
    post.setRequestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    Part[] parts = { new StringPart("tree", tree), new StringPart("path", path),
        new FilePart("fileUpload", new ByteArrayPartSource(fileName, text.getBytes(StandardCharsets.UTF_8))) };
    post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
    new HttpClient().executeMethod(post);
    return post.getResponseBodyAsString();
  }

  private static Object field(Object target, String name) throws Exception {
    // setAccessible lets the private launcher fields be read.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }
}
