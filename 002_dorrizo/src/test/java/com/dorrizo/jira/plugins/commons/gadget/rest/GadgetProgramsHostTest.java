/*
 * Calls the gadget REST endpoints as different users and checks several things. These are program
 * registration and the rules that decide who sees and runs a program. They also include the
 * parameter screen built by a parameters script, runs polled until they finish, result expiry, and
 * rules made from old per-program user and group columns. Users, a group, a project with a role
 * member, and two SIL files are set up once. Programs are registered and found by name, so each
 * test uses its own name.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.json;
import static com.dorrizo.jira.testing.HostFixture.postJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ofbiz.core.entity.GenericDelegator;

import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import host.jira.ProjectRoles;
import host.jira.Users;

/**
 * The gadget programs in the stand-in host, called over REST as the gadget calls them: programs and their
 * access rules, the parameter screen, runs and their results; and a template installed as a program.
 */
public class GadgetProgramsHostTest {

  /**
   * Base path of every gadget program endpoint.
   */
  static final String GADGET = "/rest/dorrizo/commons/latest/rungadget";

  /**
   * Folder of the test's SIL files. The setup sets it, and path and write use it.
   */
  private static File dir;

  @BeforeClass
  public static void usersProjectAndPrograms() throws Exception {
    Users users = host().getJira().getUsers();
    // Only "gad-ann" joins "gad-sales", and only "gad-cid" gets the Developers role in the
    // project. "gad-bob" and "gad-dan" get access only through the user rules given in each test.
    for (String u : new String[] { "gad-ann", "gad-bob", "gad-cid", "gad-dan" }) {
      users.addUser(ImmutableUser.newUser().name(u).displayName(u).emailAddress(u + "@localhost").active(true).toUser(), u);
    }
    users.addGroup("gad-sales");
    users.addUserToGroup("gad-ann", "gad-sales");
    Project p = ComponentAccessor.getProjectManager().createProject("Gadget Project", "GAD", "", "admin", null, null, null);
    ProjectRoles roles = (ProjectRoles) ComponentAccessor.getComponent(ProjectRoleManager.class);
    roles.addUserActor(roles.getProjectRole("Developers"), p, "gad-cid");

    dir = new File(home(), "silprograms/gadget");
    dir.mkdirs();
    // The four screen fields are numbered 1 to 4 in the order they are created here. The run
    // requests use these numbers in their parameter names.
    write("params.sil", "gadget_createInput(\"Name\", \"World\");\n"
        + "gadget_createMultiSelectList(\"Fruits\", {\"apple\", \"pear\", \"fig\"}, {\"pear\"});\n"
        + "gadget_createSingleCheckbox(\"Loud\", false, true, \"shout it\");\n"
        + "gadget_createDatePicker(\"When\", \"2024-03-05\", false, \"\");");
    // Logs "greeting" at 50 percent, then returns five values. The fifth value reads a "Team"
    // field that params.sil does not create, so it comes only from the run request.
    write("hello.sil", "runnerLog(\"greeting\", 50);\n"
        + "return \"Hello \" + gadget_getSingleValue(argv, \"Name\"), gadget_getMultiValues(argv, \"Fruits\"), gadget_isChecked(argv, \"Loud\"),\n"
        + "  gadget_getDateValue(argv, \"When\"), gadget_getMultiUserPickerValue(argv, \"Team\");");
  }

  @Test
  public void aGroupMemberGetsTheScreenRunsTheProgramAndPollsItsResult() throws Exception {
    String id = register("Greeting", "hello.sil", "params.sil");
    // A group rule alone: no user, project or role.
    postJson("admin", GADGET + "/updateRules", rules(id, "", "\"gad-sales\"", "", ""));
    JsonNode rules = json(call("POST", "admin", GADGET + "/getRules", "scriptid", id)[1]);
    assertEquals(1, rules.size());
    assertEquals("gad-sales", rules.get(0).get("secgroup").asText());

    assertTrue(visible("gad-ann").contains("Greeting"));
    String screen = json(call("POST", "gad-ann", "/rest/dorrizo/commons/latest/input/screen", "scriptPath", path("params.sil"))[1])
        .get("content").asText();
    // The screen pairs a hidden label with a value field per number. It marks the default choice
    // as selected and shows the default date in the display format.
    assertTrue(screen, screen.contains("<input type=\"hidden\" name=\"parameter_label_1\" value=\"Name\"/>")
        && screen.contains("name=\"parameter_value_1\" value=\"World\"")
        && screen.contains("<option value=\"pear\" selected=\"selected\">pear</option>")
        && screen.contains("<label for=\"parameter_value_3\">Loud *</label>") && screen.contains("shout it")
        && screen.contains("name=\"parameter_value_4\" value=\"5/Mar/24\""));
    // The file is written two folders above the gadget folder. Asking for a screen from that path
    // is refused.
    write("../../params-outside.sil", "gadget_createInput(\"Name\", \"World\");");
    assertTrue(json(call("POST", "gad-ann", "/rest/dorrizo/commons/latest/input/screen", "scriptPath", path("../../params-outside.sil"))[1])
        .get("error").asText().contains("Invalid parameters SIL script file path"));

    // A multi-valued field repeats its parameter name once per chosen value. Team is given as one
    // comma-separated string.
    JsonNode done = poll("gad-ann", json(call("POST", "gad-ann", GADGET + "/runSpecial", "silid", id, "parameter_label_1", "Name",
        "parameter_value_1", "Ann", "parameter_label_2", "Fruits", "parameter_multi_value_2", "apple", "parameter_multi_value_2", "fig",
        "parameter_label_3", "Loud", "parameter_value_3", "checked", "parameter_label_4", "When", "parameter_value_4", "6/Mar/24",
        "parameter_label_5", "Team", "parameter_value_5", "gad-ann, gad-bob")[1]));
    // Multi values come back joined with "|". The checkbox value "checked" becomes "true", the
    // date is read back as midnight of that day, and the comma-separated users are split and
    // joined with "|".
    assertEquals("[\"Hello Ann\",\"apple|fig\",\"true\",\"2024-03-06 00:00:00\",\"gad-ann|gad-bob\"]", done.get("results").toString());
    assertEquals("greeting", done.get("logMessages").get(0).get("message").asText());
    assertEquals(50, done.get("logMessages").get(0).get("percent").asInt());
    // Once a result has been returned as finished, a further check for the same key answers with
    // this error.
    assertEquals("This task has finished.", postJson("gad-ann", GADGET + "/verifyResponse", key(done)).get("error").asText());

    assertFalse(visible("gad-bob").contains("Greeting"));
    // A user with no matching rule gets an error back while polling, not a refusal when starting.
    JsonNode refused = poll("gad-bob", json(call("POST", "gad-bob", GADGET + "/runSpecial", "silid", id)[1]));
    assertEquals("Current user (gad-bob) is not allowed to run script (Greeting)", refused.get("error").asText());
  }

  @Test
  public void runGivesTheValuesByNameAndRefusesDuplicateNames() throws Exception {
    write("named.sil", "return argv[\"Name\"], argv[\"Loud\"];");
    String id = register("Named values", "named.sil", null);
    // The second parameter's value is filled in by String.format.
    String run = "{\"silid\":" + id + ",\"silparams\":[{\"name\":\"Name\",\"value\":\"Bo\"},{\"name\":\"Loud\",\"value\":\"%s\"}]}";
    assertEquals("[\"Bo\",\"no\"]", poll("admin", postJson("admin", GADGET + "/run", String.format(run, "no"))).get("results").toString());

    // Renaming Loud to Name gives two parameters called "Name". The run is refused, and the
    // explanation is a message key.
    JsonNode refused = postJson("admin", GADGET + "/run", String.format(run.replace("Loud", "Name"), "again"));
    assertEquals("sil.runner.unique.names", refused.get("explanation").asText());
  }

  @Test
  public void rulesGiveAProgramToAUserAGroupOrAProjectRole() throws Exception {
    String id = register("Ruled", "hello.sil", "params.sil");
    assertTrue(visible("gad-dan").contains("Ruled"));  // no rule but the public one yet
    // One rule of each kind: a user, a group, and a project with a role.
    postJson("admin", GADGET + "/updateRules", rules(id, "\"gad-bob\"", "\"gad-sales\"", "\"Gadget Project\"", "\"Developers\""));
    for (String user : new String[] { "gad-ann", "gad-bob", "gad-cid" }) {
      assertTrue(user, visible(user).contains("Ruled"));
      // Each user reaches the program through a different rule. Run with no parameters, the fields
      // read as empty strings and the checkbox as "false".
      assertEquals("[\"Hello \",\"\",\"false\",\"\",\"\"]", poll(user, json(call("POST", user, GADGET + "/runSpecial", "silid", id)[1])).get("results").toString());
    }
    assertFalse(visible("gad-dan").contains("Ruled"));

    assertTrue(call("POST", "gad-cid", GADGET + "/getProjects")[1].contains("\"option\":\"Gadget Project\""));
    // The role is listed with its numeric key and name for the project named here.
    assertEquals("[{\"key\":\"10001\",\"option\":\"Developers\"}]",
        json(call("POST", "gad-cid", GADGET + "/getProjectRoles", "projectName", "Gadget Project")[1]).toString());

    // Empty lists remove the last rule.
    postJson("admin", GADGET + "/updateRules", rules(id, "", "", "", ""));
    assertTrue(visible("gad-dan").contains("Ruled"));  // the last rule gone, the program is public again
  }

  @Test
  public void writesNeedAnAdministrator() throws Exception {
    String id = register("Admin only", "hello.sil", null);
    // accessToConfig answers with the plain text "true" or "false".
    assertEquals("false", call("GET", "gad-ann", GADGET + "/accessToConfig")[1]);
    assertEquals("true", call("GET", "admin", GADGET + "/accessToConfig")[1]);
    assertEquals("You do not have permission to create/update scripts.", postJson("gad-ann", GADGET + "/createEdit",
        "{\"id\":\"" + id + "\",\"name\":\"Mine\",\"execScriptPath\":\"" + path("hello.sil") + "\"}").get("error").asText());
    assertEquals("You do not have permission to delete scripts.",
        postJson("gad-ann", GADGET + "/delete", "{\"id\":\"" + id + "\"}").get("error").asText());

    assertEquals("Successfully deleted script Admin only.", postJson("admin", GADGET + "/delete", "{\"id\":\"" + id + "\"}").get("message").asText());
    // After the delete, the program cannot be read back, and its rules are gone as well.
    assertEquals("The script may have been deleted in the meantime.", json(call("GET", "admin", GADGET + "/getscript?silid=" + id)[1]).get("error").asText());
    assertEquals(0, json(call("POST", "admin", GADGET + "/getRules", "scriptid", id)[1]).size());
  }

  @Test
  public void oldUserAndGroupValuesBecomeRules() throws Exception {
    GenericDelegator d = GenericDelegator.getGenericDelegator("default");
    Map<String, Object> old = new HashMap<String, Object>();
    // Builds a program row directly, with the old alloweduser and allowedgroup columns filled. Its
    // id comes from the entity's sequence.
    old.put("id", d.getNextSeqId("KRunnableSils"));
    old.put("plugin", "");
    old.put("alloweduser", "gad-dan");
    old.put("allowedgroup", "gad-sales");
    old.put("name", "Old program");
    old.put("path", path("hello.sil"));
    d.create(d.makeValue("KRunnableSils", old));

    // Listing the programs turns the two columns into one rule with both the user and the group.
    assertTrue(visible("admin").contains("Old program"));
    JsonNode rules = json(call("POST", "admin", GADGET + "/getRules", "scriptid", old.get("id").toString())[1]);
    assertEquals(1, rules.size());
    assertEquals("gad-dan/gad-sales", rules.get(0).get("secuser").asText() + "/" + rules.get(0).get("secgroup").asText());
    // After the conversion the alloweduser column is empty, so the rule is the only place the user
    // is kept.
    assertEquals("", d.findByPrimaryKey(d.makePK("KRunnableSils", old)).getString("alloweduser"));
    assertTrue(visible("gad-dan").contains("Old program"));
  }

  @Test
  public void aResultIsForgottenAfterTheTimeToLive() throws Exception {
    String id = register("Short lived", "hello.sil", null);
    // The configuration class is loaded through the plugin's class loader and called by
    // reflection. That class holds the time-to-live the plugin's runs use.
    Class<?> configuration = host().getPlugin("com.dorrizo.jira.plugins.commons").getClassLoader()
        .loadClass("com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration");
    long ttl = (Long) configuration.getMethod("getTimeToLive").invoke(null);
    // The time-to-live is set to 1. The sleep of 20 is longer than it, and the old value is
    // restored in finally.
    configuration.getMethod("setTimeToLive", long.class).invoke(null, 1L);
    try {
      JsonNode started = json(call("POST", "admin", GADGET + "/runSpecial", "silid", id)[1]);
      Thread.sleep(20);
      JsonNode late = postJson("admin", GADGET + "/verifyResponse", key(started));
      assertEquals("Coming to late for the result ?!?", late.get("explanation").asText());
    } finally {
      configuration.getMethod("setTimeToLive", long.class).invoke(null, ttl);
    }
  }

  @Test
  public void anInstalledTemplateIsAGadgetProgram() throws Exception {
    // The folder is named like the program, so the installed program is found by that name.
    File folder = new File(home(), "silprograms/Greeting Report");
    Map<String, String> inputs = new HashMap<String, String>();
    inputs.put("destination.directory", folder.getPath());
    inputs.put("destination.filename", "greet.sil");
    inputs.put("greeting", "Howdy");
    Class<?> installer = host().getPlugin("com.dorrizo.jira.plugins.commons").getClassLoader()
        .loadClass("com.dorrizo.common.template.TemplateInstaller");
    Object templates = installer.getConstructor(String.class, Class.class).newInstance("/gadget-template/templates.def", installer);
    // The installs run with "admin" logged in, and the finally block logs out again.
    ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(ComponentAccessor.getUserManager().getUserByName("admin"));
    try {
      installer.getMethod("install", String.class, Map.class).invoke(templates, "Greeting#|#Report", inputs);
      inputs.remove("destination.filename");
      // The second install runs without destination.filename. It writes params.sil into the same
      // folder, as checked below.
      installer.getMethod("install", String.class, Map.class).invoke(templates, "Greeting-screen", inputs);
    } finally {
      ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
    }

    assertEquals("gadget_createInput(\"Name\", \"Howdy\");\n", new String(Files.readAllBytes(new File(folder, "params.sil").toPath()), StandardCharsets.UTF_8));
    JsonNode program = program("Greeting Report");
    assertEquals("Greets the name given on its screen", program.get("description").asText());
    assertEquals(new File(folder, "greet.sil").getPath(), program.get("execScriptPath").asText());
    assertEquals(new File(folder, "params.sil").getPath(), program.get("paramsScriptPath").asText());
    JsonNode done = poll("admin", json(call("POST", "admin", GADGET + "/runSpecial", "silid", program.get("id").asText(),
        "parameter_label_1", "Name", "parameter_value_1", "Ann")[1]));
    assertEquals("[\"Howdy Ann\"]", done.get("results").toString());
  }

  /** Registers a program of the files in the test's folder as the admin; its id. */
  static String register(String name, String exec, String params) throws Exception {
    // A program with no parameters script gets an empty paramsScriptPath.
    postJson("admin", GADGET + "/createEdit", "{\"name\":\"" + name + "\",\"execScriptPath\":\"" + path(exec)
        + "\",\"paramsScriptPath\":\"" + (params == null ? "" : path(params)) + "\"}");
    // The id is found by name, so registering a name twice would make this return the first match.
    return program(name).get("id").asText();
  }

  /** The registered program of that name, as getallfull gives it. */
  static JsonNode program(String name) throws Exception {
    // Throws if no program has that name.
    for (JsonNode p : postJson("admin", GADGET + "/getallfull", "{}")) {
      if (p.get("name").asText().equals(name)) {
        return p;
      }
    }
    throw new AssertionError(name + " not registered");
  }

  /** The names of the programs the user sees. */
  static List<String> visible(String user) throws Exception {
    List<String> names = new ArrayList<String>();
    // getall lists each program the user may see under its "option" name.
    for (JsonNode p : json(call("GET", user, GADGET + "/getall")[1])) {
      names.add(p.get("option").asText());
    }
    return names;
  }

  /** Polls the run that answered started until it is no longer running; the last answer, with every poll's log messages. */
  static JsonNode poll(String user, JsonNode started) throws Exception {
    // Collects the logMessages of every answer, so the returned node holds the log messages from
    // every poll, not just the last one.
    ArrayNode messages = new ObjectMapper().createArrayNode();
    // Polls at most 600 times at 50 ms, about 30 seconds, before failing.
    for (int i = 0; i < 600; i++) {
      JsonNode r = postJson(user, GADGET + "/verifyResponse", key(started));
      if (r.has("logMessages")) {
        messages.addAll((ArrayNode) r.get("logMessages"));
      }
      // Stops on a nonzero status or on a non-null error. An error answer is returned the same way
      // as a finished run.
      if (r.path("status").asInt() != 0 || r.has("error") && !r.get("error").isNull()) {
        ((ObjectNode) r).put("logMessages", messages);
        return r;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("program still running");
  }

  private static String key(JsonNode answer) {
    // The key is read as an integer and sent back as JSON.
    return "{\"key\":" + answer.get("key").asInt() + "}";
  }

  private static String rules(String id, String users, String groups, String projects, String roles) {
    // Each list argument is the inside of a JSON array, already quoted. An empty string gives an
    // empty array.
    return String.format("{\"scriptid\":%s,\"users\":[%s],\"groups\":[%s],\"projects\":[%s],\"roles\":[%s]}", id, users, groups, projects, roles);
  }

  static String path(String name) {
    // Resolves the name against the test's folder. Names with ".." can lead outside it.
    return new File(dir, name).getPath();
  }

  private static void write(String name, String text) throws Exception {
    // Overwrites any file of that name in the test's folder.
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
