/*
 * Runs SIL scripts in a live host to check the Jira jobs they can do: issues and sub-tasks, links,
 * web links and attachments, comments, search, workflow transitions, worklogs and the issue-state
 * stack. Setup builds one project, JOB, whose roles include jira-users, and registers a listener.
 * The listener records each issue event it receives as key:eventTypeId in the shared EVENTS list,
 * which tests later search for expected entries. Each test makes its own issues through scripts,
 * reads results as strings with lists joined by |, and checks stored state through the Jira
 * managers.
 */
package com.dorrizo.jira.commons.ivm;

import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import host.jira.ProjectRoles;
import host.jira.Search;

/**
 * The Jira jobs of SIL scripts in the host: issues and sub-tasks, links and attachments, comments, search,
 * workflow and events, worklogs and the issue-state stack.
 */
public class IssueJobsHostTest {

  /**
   * Filled by the listener across all tests. Entries are never removed, so tests only check that
   * an entry is contained.
   */
  private static final List<String> EVENTS = new ArrayList<String>();

  /**
   * Registered with the event publisher in setUp. Its annotated method receives each IssueEvent.
   */
  public static class Listener {
    @EventListener
    public void onIssueEvent(IssueEvent e) {
      synchronized (EVENTS) {
        // An entry has the form key:eventTypeId, for example JOB-3:6.
        EVENTS.add(e.getIssue().getKey() + ":" + e.getEventTypeId());
      }
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    host();
    Project p = ComponentAccessor.getProjectManager().createProject("Jobs", "JOB", "", "admin", null, null, null);
    ComponentAccessor.getComponent(PermissionSchemeManager.class).addDefaultSchemeToProject(p);
    ProjectRoles roles = (ProjectRoles) ComponentAccessor.getComponent(ProjectRoleManager.class);
    for (ProjectRole r : roles.getProjectRoles()) {
      roles.addGroupActor(r, p, "jira-users");
    }
    // The listener is registered once for the class, so events from every test land in EVENTS.
    ComponentAccessor.getComponent(EventPublisher.class).register(new Listener());
  }

  /**
   * Creates a Task in JOB with the given summary. The first script result is the new key.
   */
  private static String newIssue(String summary) throws Exception {
    return runScript("admin", null, "return createIssue(\"JOB\", \"\", \"Task\", \"" + summary + "\");").get(0);
  }

  private static MutableIssue issue(String key) {
    return ComponentAccessor.getIssueManager().getIssueObject(key);
  }

  private static ApplicationUser admin() {
    return ComponentAccessor.getUserManager().getUserByName("admin");
  }

  @Test
  public void issuesAndSubtasksAreCreatedClonedOrderedAndDeleted() throws Exception {
    String parent = newIssue("Parent");
    // Two sub-tasks are created under the parent (the second argument is the parent key), the
    // parent is cloned, and B is moved to position 0. The results are a, b, c and the sub-task
    // list.
    List<String> keys = runScript("admin", parent, "string a = createIssue(\"JOB\", key, \"Sub-task\", \"A\"); string b = createIssue(\"JOB\", key, \"Sub-task\", \"B\");"
        + " string c = cloneIssue(key, \"Cloners\"); changeSubtaskOrder(b, 0); return a, b, c, subtasks(key);");
    // After the move the sub-task order is B then A.
    assertEquals(Arrays.asList(keys.get(1), keys.get(0)), Arrays.asList(keys.get(3).split("\\|")));
    // Sub-task A's parent is the parent issue, and the clone keeps the parent's summary and type.
    assertEquals(Arrays.asList(parent, "Parent", "Task"), Arrays.asList(issue(keys.get(0)).getParentObject().getKey(), issue(keys.get(2)).getSummary(),
        issue(keys.get(2)).getIssueTypeObject().getName()));
    runScript("admin", null, "deleteIssue(\"" + keys.get(0) + "\");");
    assertNull(issue(keys.get(0)));
    // After A is deleted, B is the only sub-task, and getLinkedIssues on the parent returns the
    // clone.
    assertEquals(Arrays.asList(keys.get(1), keys.get(2)), runScript("admin", parent, "return subtasks(key), getLinkedIssues(key);"));
  }

  @Test
  public void linksWebLinksAndAttachmentsAreMadeReadAndRemoved() throws Exception {
    String a = newIssue("Links A");
    String b = newIssue("Links B");
    // A temp file is attached twice, once by path and once by its file URI, so attachments lists
    // its name twice.
    File upload = Files.createTempFile("notes", ".txt").toFile();
    Files.write(upload.toPath(), "notes".getBytes("UTF-8"));
    List<String> r = runScript("admin", a, "linkIssue(key, \"" + b + "\", \"Blocks\"); createWebLink(key, \"http://example.com\", \"Example\");"
        + " attachFile(\"" + upload.getPath() + "\", key); attachFileFromURL(\"" + upload.toURI() + "\", key);"
        + " return getLinkedIssues(key, \"Blocks\", 1), getIssueLinksDetail(\"" + b + "\"), getWebLink(getWebLinks(key)[0]), attachments;");
    // The link details read from b's side end with the inward description "is blocked by" and a.
    // The web link reads as title and url followed by seven empty fields.
    assertEquals(Arrays.asList(b, "10000|Blocks|-1|is blocked by|" + a, "Example|http://example.com|||||||", upload.getName() + "|" + upload.getName()), r);
    // Only the first |-separated entry of the path result is used.
    String path = runScript("admin", a, "return getAttachmentPath(key, \"" + upload.getName() + "\");").get(0).split("\\|")[0];
    assertEquals("notes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    // Attachments are stored under the Jira home, in data/attachments/JOB/<issue key>.
    assertTrue(path.startsWith(new File(host().getJira().getHome(), "data/attachments/JOB/" + a).getPath()));
    runScript("admin", a, "unlinkIssue(key, \"" + b + "\", \"Blocks\"); deleteWebLink(getWebLinks(key)[0]);");
    // Unlinking and deleting the only web link leave both lists empty.
    assertEquals(Arrays.asList("", ""), runScript("admin", a, "return getLinkedIssues(key), getWebLinks(key);"));
  }

  @Test
  public void fieldListsOptionsUrlsHistoryAndTimeSpentAreRead() throws Exception {
    String key = newIssue("Lists");
    // The select field is scoped to project JOB and issue type Task, so the context check for Bug
    // below is false.
    runScript("admin", null, "createCustomField(\"jobSelect\", \"\", \"com.atlassian.jira.plugin.system.customfieldtypes:select\", \"\", {\"JOB\"}, {\"Task\"});");
    ((host.jira.CustomFields) ComponentAccessor.getCustomFieldManager()).addOption(
        ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jobSelect"), "one", null);
    // Changing the summary creates history for fieldHistory and lastFieldHistory to read.
    runScript("admin", key, "summary = \"Lists 2\";");
    List<String> r = runScript("admin", key, "string[] f = getIssueFields(key); return f[\"summary\"], getIssueFieldNames(key), getFieldOptions(\"JOB\", \"Task\", \"jobSelect\"),"
        + " getIssueURL(key), getJIRABaseURL(), fieldHistory(key, \"summary\"), lastFieldHistory(key), isCustomFieldInContext(\"jobSelect\", \"JOB\", \"Bug\");");
    assertEquals("Lists 2", r.get(0));
    // The field name list includes summary and status but not dueDate, which was never set on this
    // issue.
    assertTrue(r.get(1), r.get(1).contains("summary") && r.get(1).contains("status") && !r.get(1).contains("dueDate"));
    assertEquals(Arrays.asList("one", host().getBaseUrl() + "/browse/" + key, host().getBaseUrl()), r.subList(2, 5));
    // fieldHistory gives date|value pairs, from Lists at creation to Lists 2. lastFieldHistory
    // gives user|date|field|old|new.
    assertTrue(r.get(5).matches("[-0-9: ]+\\|Lists\\|[-0-9: ]+\\|Lists 2") && r.get(6).matches("admin\\|[-0-9: ]+\\|summary\\|Lists\\|Lists 2"));
    assertEquals("false", r.get(7));
    // With no worklog, time spent reads 0d.
    assertEquals("0d", runScript("admin", key, "return timeSpent(key, \"admin\");").get(0));
  }

  @Test
  public void commentsAreAddedEditedReadAndGuarded() throws Exception {
    String key = newIssue("Comments");
    // addComment returns the new comment's id, which later scripts splice in as a bare number.
    String first = runScript("admin", key, "return addComment(key, \"admin\", \"first\");").get(0);
    // The fourth argument restricts the second comment to jira-administrators.
    String second = runScript("admin", key, "return addComment(key, \"admin\", \"second\", \"jira-administrators\");").get(0);
    List<String> r = runScript("admin", key, "JComment c = editComment(" + second + ", \"second!\"); return c.text, getCommentById(" + first + ").text,"
        + " getAllCommentIds(key), getLastComment(key).text, getLastComment(key).securityLevel, userHasAccessToComment(\"admin\", " + second + ");");
    assertEquals(Arrays.asList("second!", "first", first + "|" + second, "second!", "jira-administrators", "true"), r);
    ComponentAccessor.getCrowdService().addUser(com.atlassian.crowd.embedded.impl.ImmutableUser.newUser().name("outsider").displayName("O")
        .emailAddress("o@x").active(true).toUser(), "outsider");
    // outsider is a new user outside that group, so only the unrestricted first comment is visible
    // to them.
    assertEquals(Arrays.asList("true", "false"), runScript("admin", key, "return userHasAccessToComment(\"outsider\", " + first
        + "), userHasAccessToComment(\"outsider\", " + second + ");"));
    // The listener saw events of types 6 and 14 for this issue from the comment scripts.
    assertTrue(EVENTS.contains(key + ":6") && EVENTS.contains(key + ":14"));
  }

  @Test
  public void searchRunsTheJqlSubsetAndSavedFilters() throws Exception {
    String a = newIssue("Search alpha");
    String b = newIssue("Search beta");
    // Only b gets priority Blocker, label hot and a due date, so the queries below tell the two
    // issues apart. The "hot ones" filter saved next is stored for admin through the host's search
    // manager.
    runScript("admin", b, "prio = \"Blocker\"; labels = {\"hot\"}; dueDate = \"2030-05-01\";");
    ((Search) ComponentAccessor.getComponent(SearchRequestManager.class)).saveFilter(admin(), "hot ones", "project = JOB AND labels = hot");
    // Expected in order: b|a by key descending; 1, since only b has a label; a for priority is
    // EMPTY; nothing for priority != Blocker; b for the due range; b from the filter; an empty
    // list for the broken query; 0 for the unknown field.
    List<String> r = runScript("admin", null, "return selectIssues(\"project = JOB AND summary ~ search ORDER BY key DESC\"),"
        + " countIssues(\"project = JOB AND (priority = Blocker OR summary ~ 'alpha') AND labels is not EMPTY\"),"
        + " selectIssues(\"key in (" + a + ", " + b + ") AND priority is EMPTY\"), selectIssues(\"key in (" + a + ", " + b + ") AND priority != Blocker\"),"
        + " selectIssues(\"project = JOB AND due > 2030-01-01 AND due <= '2030-05-01'\"), selectIssuesByFilter(\"hot ones\"),"
        + " selectIssues(\"project = \"), countIssues(\"nosuchfield = 1\");");
    assertEquals(Arrays.asList(b + "|" + a, "1", a, "", b, b, "", "0"), r);
    // Removing a from the index hides it from search until reindexIssue puts it back.
    ComponentAccessor.getIssueIndexManager().deIndex(issue(a));
    assertEquals("0", runScript("admin", null, "return countIssues(\"key = " + a + "\");").get(0));
    assertEquals("1", runScript("admin", null, "reindexIssue(\"" + a + "\"); return countIssues(\"key = " + a + "\");").get(0));
    // The script creates an issue and then fails, and no Orphan issue can be found afterwards.
    assertTrue(runScript("admin", null, "createIssue(\"JOB\", \"\", \"Task\", \"Orphan\"); noSuchField = 1;").get(0).startsWith("ERROR"));
    assertEquals("0", runScript("admin", null, "return countIssues(\"summary ~ Orphan\");").get(0));
  }

  @Test
  public void transitionsRunThroughTheWorkflowAndEventsAreDispatched() throws Exception {
    String key = newIssue("Flow");
    // With no assignee, Start Progress is not offered.
    assertEquals("Resolve Issue|Close Issue", runScript("admin", key, "return getAvailableTransitions(key);").get(0));
    runScript("admin", key, "assignee = \"admin\";");
    // Within the same run, status and the offered transitions still show the state before the
    // transition.
    assertEquals(Arrays.asList("Open", "Start Progress|Resolve Issue|Close Issue"), runScript("admin", key,
        "autoTransition(\"Start Progress\", key); return status, getAvailableTransitions(key);"));
    // A transition can be given by action id. status again shows the state at the start of the
    // run, status id 5 names Resolved, action 301 of the jira workflow names Stop Progress, and
    // raiseEvent reports true.
    assertEquals(Arrays.asList("In Progress", "Resolved", "Stop Progress", "true"), runScript("admin", key,
        "autoTransition(5, key); return status, getStatusNameById(\"5\", key), getTransitionNameById(\"jira\", 301), raiseEvent(\"Generic Event\", key, \"admin\");"));
    // After the run, the issue is stored as Resolved with resolution Fixed.
    assertEquals(Arrays.asList("Resolved", "Fixed"), Arrays.asList(issue(key).getStatusObject().getName(), issue(key).getResolutionObject().getName()));
    // The odd positions of the date|value pairs hold the status ids, in order 1, 3 and 5.
    assertEquals(Arrays.asList("1", "3", "5"), runScript("admin", key, "string[] h = fieldHistory(key, \"status\"); return h[1], h[3], h[5];"));
    assertTrue(EVENTS.toString(), EVENTS.containsAll(Arrays.asList(key + ":1", key + ":11", key + ":4", key + ":13")));
    runScript("admin", key, "autoTransition(\"Reopen Issue\", key, true);");
    assertEquals("Reopened", issue(key).getStatusObject().getName());
  }

  /** A condition passing when the issue's environment is the "env" arg. */
  public static class Gate implements Condition {
    @Override
    public boolean passesCondition(Map vars, Map args, PropertySet ps) {
      // vars holds the issue under "issue", and args holds the descriptor's string args.
      return args.get("env").equals(((MutableIssue) vars.get("issue")).getEnvironment());
    }
  }

  /** A validator refusing summaries with "bad". */
  public static class Check implements Validator {
    @Override
    public void validate(Map vars, Map args, PropertySet ps) throws InvalidInputException {
      // Throwing InvalidInputException refuses the transition. The test's issue starts out
      // summarised as "bad one", so the first Start Progress is refused.
      if (((MutableIssue) vars.get("issue")).getSummary().contains("bad")) {
        throw new InvalidInputException("summary", "bad summary");
      }
    }
  }

  /** A function writing its "text" arg to the description. */
  public static class Mark implements FunctionProvider {
    @Override
    public void execute(Map vars, Map args, PropertySet ps) {
      ((MutableIssue) vars.get("issue")).setDescription((String) args.get("text"));
    }
  }

  @SuppressWarnings("unchecked")
  @Test
  public void transitionsRunTheConditionsValidatorsAndFunctionsTheDescriptorNames() throws Exception {
    WorkflowManager wm = ComponentAccessor.getWorkflowManager();
    JiraWorkflow original = wm.getWorkflow("jira");
    // A clone of the jira workflow is changed and saved. The original is put back in finally, so
    // other tests see the stock workflow.
    JiraWorkflow changed = wm.getWorkflowClone("jira");
    // Action 4 is the action the later autoTransition("Start Progress") runs, as the assertions
    // show.
    ActionDescriptor start = changed.getDescriptor().getAction(4);
    ConditionDescriptor c = new ConditionDescriptor();
    c.setType("class");
    c.getArgs().put("class.name", Gate.class.getName());
    c.getArgs().put("env", "open");
    ConditionsDescriptor conditions = (ConditionsDescriptor) start.getRestriction().getConditions().get(0);
    // The first conditions block becomes AND, so Gate must pass along with the existing
    // conditions.
    conditions.setType("AND");
    conditions.getConditions().add(c);
    ValidatorDescriptor v = new ValidatorDescriptor();
    v.setType("class");
    v.getArgs().put("class.name", Check.class.getName());
    start.getValidators().add(v);
    FunctionDescriptor f = new FunctionDescriptor();
    f.setType("class");
    f.getArgs().put("class.name", Mark.class.getName());
    f.getArgs().put("text", "marked");
    // Mark is put first among the post-functions of the action's unconditional result.
    start.getUnconditionalResult().getPostFunctions().add(0, f);
    wm.updateWorkflow(admin(), changed);
    try {
      String key = newIssue("bad one");
      // With environment closed, Gate fails, so Start Progress is missing from the offered
      // transitions.
      runScript("admin", key, "assignee = \"admin\"; environment = \"closed\";");
      assertEquals("Resolve Issue|Close Issue", runScript("admin", key, "return getAvailableTransitions(key);").get(0));
      // Gate now passes, but Check refuses the summary "bad one", so the issue stays Open.
      runScript("admin", key, "environment = \"open\"; autoTransition(\"Start Progress\", key);");
      assertEquals("Open", issue(key).getStatusObject().getName());
      runScript("admin", key, "summary = \"good one\"; autoTransition(\"Start Progress\", key);");
      // With a good summary the transition runs, and Mark writes "marked" to the description.
      assertEquals(Arrays.asList("In Progress", "marked"), Arrays.asList(issue(key).getStatusObject().getName(), issue(key).getDescription()));
    } finally {
      wm.updateWorkflow(admin(), original);
    }
  }

  @Test
  public void worklogsChangeTimeSpentAndEstimateInEachMode() throws Exception {
    String key = newIssue("Work");
    // Both estimates start at 10h, which is 36000 seconds.
    runScript("admin", key, "originalEstimate = \"10h\"; estimate = \"10h\";");
    // Time spent is 2h + 1h + 1h + 1h = 5h. The estimate goes from 10h to 8h (adjust by 2h), stays
    // 8h, is set to 5h, then is reduced by 2h to 3h.
    String add = "addWorklogAdjustEstimate(key, \"admin\", \"2h\", currentDate(), \"a\"); addWorklogExistingEstimate(key, \"admin\", \"1h\", currentDate(), \"b\");"
        + " addWorklogSetEstimateTo(key, \"admin\", \"1h\", currentDate(), \"c\", \"5h\"); addWorklogReduceEstimateBy(key, \"admin\", \"1h\", currentDate(), \"d\", \"2h\");";
    assertEquals(Arrays.asList("5h", "3h"), runScript("admin", key, add + " return spent, estimate;"));
    assertEquals("5h", runScript("admin", key, "return timeSpent(key, \"admin\");").get(0));
    // The test takes the ids in creation order: index 0 is log a, 1 is b, 2 is c and 3 is d.
    List<String> ids = Arrays.asList(runScript("admin", key, "return getWorklogsIdsForUser(\"admin\", key);").get(0).split("\\|"));
    assertEquals(Arrays.asList(18000L, 10800L), Arrays.asList(issue(key).getTimeSpent(), issue(key).getEstimate()));
    // a goes from 2h to 3h and d from 1h to 2h, so time spent is 7h = 25200 seconds. The estimate
    // drops from 3h to 2h for a's extra hour, is set to 7h, then stays 7h, which is also 25200
    // seconds.
    runScript("admin", key, "updateWorklogAdjustEstimate(" + ids.get(0) + ", \"3h\", currentDate(), \"a2\"); updateWorklogSetEstimateTo(" + ids.get(2)
        + ", \"1h\", currentDate(), \"c2\", \"7h\"); updateWorklogExistingEstimate(" + ids.get(3) + ", \"2h\", currentDate(), \"d2\");");
    assertEquals(Arrays.asList(25200L, 25200L), Arrays.asList(issue(key).getTimeSpent(), issue(key).getEstimate()));
    // 8 hours per day and 5 days per week are the host's time-tracking settings.
    assertEquals(Arrays.asList("a2", "3h", "admin", "admin", "8", "5"), runScript("admin", key, "return getWorklogComment(" + ids.get(0) + "), getLoggedHours(" + ids.get(0)
        + "), getWorklogAuthor(" + ids.get(0) + "), getWorklogUpdateAuthor(" + ids.get(0) + "), getWorkingHoursPerDay(), getWorkingDaysPerWeek();"));
    // Removing b (1h) leaves 6h spent and raises the estimate from 7h to 11h. Removing c leaves 5h
    // and sets the estimate to 6h. Removing d leaves 3h. Removing a leaves 0h and raises the
    // estimate by 3h to 9h, which is 32400 seconds.
    runScript("admin", key, "removeWorklogIncreaseEstimateBy(" + ids.get(1) + ", \"4h\"); removeWorklogSetEstimateTo(" + ids.get(2) + ", \"6h\");"
        + " removeWorklogExistingEstimate(" + ids.get(3) + "); removeWorklogAdjustEstimate(" + ids.get(0) + ");");
    assertEquals(Arrays.asList(0L, 32400L), Arrays.asList(issue(key).getTimeSpent(), issue(key).getEstimate()));
    // The listener saw an event of type 16 for this issue from the worklog scripts.
    assertTrue(EVENTS.contains(key + ":16"));
  }

  @Test
  public void theIssueStateStackPushesPopsSetsAndFlushes() throws Exception {
    String key = newIssue("Stack");
    // The first push saves only the summary, with value Stack, and the change to Changed is then
    // saved.
    runScript("admin", key, "issueStatePush(key, {\"summary\"}); summary = \"Changed\";");
    // The second push saves the state with summary Changed. popAndSet on summary returns
    // summary|Changed and writes that value back, so the in-run summary reads Changed rather than
    // Again.
    assertEquals(Arrays.asList("summary|Changed", "Changed"), runScript("admin", key, "issueStatePush(key); summary = \"Again\"; return issueStatePopAndSet(key, {\"summary\"}), summary;"));
    assertEquals("Changed", issue(key).getSummary());
    // The remaining entry is the first push, which holds summary Stack. A plain pop returns it and
    // leaves the issue as it is.
    assertEquals("summary|Stack", runScript("admin", key, "return issueStatePop(key, {\"summary\"});").get(0));
    // Flush empties the stack, so the following pop returns an empty list.
    assertEquals("", runScript("admin", key, "issueStatePush(key); issueStateFlush(key); return issueStatePop(key);").get(0));
    // This push saves summary Changed and priority Major. After the later changes, popAndSet with
    // no field list restores both.
    runScript("admin", key, "priority = \"Major\"; issueStatePush(key, {\"summary\", \"priority\"});");
    runScript("admin", key, "summary = \"Changed after push\"; priority = \"Minor\";");
    runScript("admin", key, "issueStatePopAndSet(key);");
    assertEquals(Arrays.asList("Changed", "Major"), Arrays.asList(issue(key).getSummary(), issue(key).getPriorityObject().getName()));
  }
}
