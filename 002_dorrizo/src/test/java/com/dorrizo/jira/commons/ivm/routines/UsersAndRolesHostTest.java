/*
 * Checks the script routines that manage users, groups and project roles by running scripts
 * through HostFixture.runScript as a chosen user and comparing the returned list, which holds one
 * string per value of the script's return statement, in order. Class-level setup adds the users
 * ur-bob and ur-cid, the projects URP and URQ with the default permission scheme, and a component
 * on URP led by ur-cid, and later tests read or change these. A routine that fails shows up as a
 * result string starting with ERROR, while many routines answer false or an empty string for
 * unknown input.
 */
package com.dorrizo.jira.commons.ivm.routines;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;

import host.jira.Users;

/**
 * The SIL routines over users, groups and project roles, run as scripts through the commons plugin's REST
 * call in the stand-in host.
 */
public class UsersAndRolesHostTest {

  @BeforeClass
  public static void usersAndProject() throws Exception {
    Users users = host().getJira().getUsers();
    for (String u : new String[] { "ur-bob", "ur-cid" }) {
      users.addUser(ImmutableUser.newUser().name(u).displayName(u).emailAddress(u + "@localhost").active(true).toUser(), u);
    }
    for (String key : new String[] { "URP", "URQ" }) {
      // Attaching the default permission scheme gives each project the grants that the role and
      // hasPermission checks below run against.
      Project p = ComponentAccessor.getProjectManager().createProject(key + " Project", key, "", "admin", null, null, null);
      ComponentAccessor.getComponent(PermissionSchemeManager.class).addDefaultSchemeToProject(p);
    }
    // The component Core on URP, led by ur-cid, is what getProjectComponentLead, getTeamLeaders
    // and isTeamLeader report in the group-and-role test.
    ComponentAccessor.getProjectComponentManager().create("Core", "", "ur-cid", 1L, ComponentAccessor.getProjectManager().getProjectObjByKey("URP").getId());
  }

  /**
   * Runs the script with no extra arguments; each element of the result matches one value of the
   * script's return statement, position by position.
   */
  static List<String> run(String user, String script) throws Exception {
    return runScript(user, null, script);
  }

  @Test
  public void scriptsCreateAUserReadItAndTurnItOffAndOn() throws Exception {
    // User names clash without regard to case: the second createUser with ur-ann returns false
    // because UR-Ann already exists.
    assertEquals(asList("true", "false"), run("admin", "return createUser(\"UR-Ann\", \"Ann Ur\", \"ann@ur\", \"UR-Ann\"), "
        + "createUser(\"ur-ann\", \"Again\", \"again@ur\", \"x\");"));
    // getUser renders key|name|full name|email, where the key is lower-cased (ur-ann) but the name
    // keeps the case it was created with (UR-Ann); usernameToUserKey and userKeyToUsername convert
    // between the two forms.
    assertEquals(asList("ur-ann|UR-Ann|Ann Ur|ann@ur", "Ann Ur", "ur-ann", "UR-Ann", "red", "true", "false", "Jira Internal Directory", "true"),
        run("admin", "setUserProperty(\"UR-Ann\", \"team\", \"red\");\n"
            + "return getUser(\"ur-ann\"), userFullName(\"UR-Ann\"), usernameToUserKey(\"UR-Ann\"), userKeyToUsername(\"ur-ann\"),\n"
            + "  getUserProperty(\"UR-Ann\", \"team\"), hasUserProperty(\"UR-Ann\", \"team\"), hasUserProperty(\"UR-Ann\", \"size\"),\n"
            + "  getUserDirectoryName(\"UR-Ann\"), isAnyUserAuthenticated();"));
    assertEquals(asList("ur-ann", "UR-Ann"), run("UR-Ann", "return currentUser(), currentUsername();"));
    // runAs returns the user in effect before the switch, so passing that value back to runAs
    // restores admin within the same script.
    assertEquals(asList("admin", "ur-ann", "admin"),
        run("admin", "string before = runAs(\"UR-Ann\"); string inside = currentUser(); runAs(before); return before, inside, currentUser();"));

    assertEquals(asList("true"), run("admin", "return deactivateUser(\"UR-Ann\");"));
    // The first element of the raw call is the HTTP status: a deactivated user gets 401 from the
    // script endpoint instead of a result.
    assertEquals("401", call("POST", "UR-Ann", "/rest/dorrizo/commons/latest/api/runScript", "script", "return 1;")[0]);
    assertEquals(asList("true"), run("admin", "return activateUser(\"UR-Ann\");"));
    // After activateUser the same account runs scripts again.
    assertEquals(asList("ur-ann"), run("UR-Ann", "return currentUser();"));
  }

  @Test
  public void runAsLastsTillTheScriptEndsAndNeedsAKnownUser() throws Exception {
    // The switch lasts only for this script: the next run as admin starts as admin again.
    assertEquals(asList("ur-bob"), run("admin", "runAs(\"ur-bob\"); return currentUser();"));
    assertEquals(asList("admin"), run("admin", "return currentUser();"));
    // An unknown user makes runAs fail the whole script, seen as an ERROR string rather than a
    // value.
    assertTrue(run("admin", "runAs(\"ur-nobody\"); return currentUser();").get(0).startsWith("ERROR"));
  }

  @Test
  public void scriptsPutUsersInGroupsAndRolesAndReadProjectPeople() throws Exception {
    // The second addUserToGroup returns false because ur-bob is already a member; userInGroup with
    // a list is true when one listed group holds the user, even though ur-none does not exist.
    assertEquals(asList("true", "false", "true", "false", "true", "ur-bob", "true", "false"),
        run("admin", "return groupExists(\"jira-developers\"), groupExists(\"ur-none\"), addUserToGroup(\"ur-bob\", \"jira-developers\"),\n"
            + "  addUserToGroup(\"ur-bob\", \"jira-developers\"), userInGroup({\"ur-none\", \"jira-developers\"}, \"ur-bob\"),\n"
            + "  usersInGroups({\"jira-developers\", \"jira-users\"}), removeUserFromGroup(\"ur-bob\", \"jira-developers\"),\n"
            + "  userInGroup(\"jira-developers\", \"ur-bob\");"));
    // After the removal above, ur-bob is left in jira-users alone.
    assertEquals(asList("jira-users"), run("admin", "return userGroups(\"ur-bob\");"));

    // All role changes are read back in one script: while ur-bob is in Developers and
    // jira-administrators is in Users, the sorted projectMembers is admin|ur-bob, and
    // getProjectsForUser limited to the Users role no longer includes URP; after both removals
    // userInRole is false and projectMembers is empty.
    assertEquals(asList("true", "true", "true", "Developers", "ur-bob", "admin|ur-bob", "true", "false", "true", "true", "false", ""),
        run("admin", "return addUserToRole(\"ur-bob\", \"URP\", \"Developers\"), addGroupToRole(\"jira-administrators\", \"URP\", \"Users\"),\n"
            + "  userInRole(\"ur-bob\", \"URP\", \"Developers\"), userRolesInProject(\"URP\", \"ur-bob\"), usersInRole(\"URP\", \"Developers\"),\n"
            + "  arraySort(projectMembers(\"URP\"), false), arrayElementExists(getProjectsForUser(\"ur-bob\"), \"URP\"),\n"
            + "  arrayElementExists(getProjectsForUser(\"ur-bob\", {\"Users\"}), \"URP\"),\n"
            + "  removeUserFromRole(\"ur-bob\", \"URP\", \"Developers\"), removeGroupFromRole(\"jira-administrators\", \"URP\", \"Users\"),\n"
            + "  userInRole(\"ur-bob\", \"URP\", \"Developers\"), projectMembers(\"URP\");"));

    // admin joins URQ's Users role before createIssue in the same script; hasPermission with an
    // issue key checks that issue, and an unknown key such as URQ-99 gives false rather than an
    // error. projectPM is the lead given at setup, and the component answers all come from Core
    // led by ur-cid.
    assertEquals(asList("true", "false", "true", "false", "false", "admin", "true", "ur-cid", "ur-cid", "true", "false"),
        run("admin", "addUserToRole(\"admin\", \"URQ\", \"Users\"); string k = createIssue(\"URQ\", \"\", \"Bug\", \"Seen\");\n"
            + "return hasPermission(0, \"admin\"), hasPermission(44, \"ur-bob\"), hasPermission(10, \"admin\", k), hasPermission(10, \"ur-bob\", k),\n"
            + "  hasPermission(10, \"admin\", \"URQ-99\"), projectPM(\"URP\"),\n"
            + "  arrayElementExists(projectsForProjectManager(\"admin\"), \"URP\"), getProjectComponentLead(\"URP\", \"Core\"),\n"
            + "  getTeamLeaders(\"URP\"), isTeamLeader(\"URP\", \"ur-cid\"), isTeamLeader(\"URP\", \"ur-bob\");"));
  }

  @Test
  public void onlyAdministratorsAndProjectAdministratorsChangeRoles() throws Exception {
    // As ur-cid, without administration rights on URQ, addUserToRole and updateProject both return
    // false and the role stays empty.
    assertEquals(asList("false", "false", "false"), run("ur-cid", "return addUserToRole(\"ur-cid\", \"URQ\", \"Administrators\"),\n"
        + "  userInRole(\"ur-cid\", \"URQ\", \"Administrators\"), updateProject(\"URQ\", \"Mine\", \"\", \"ur-cid\", \"\", \"\", false, 0);"));
    // Making ur-cid an administrator of URQ is what lets the next script change roles.
    assertEquals(asList("true"), run("admin", "return addUserToRole(\"ur-cid\", \"URQ\", \"Administrators\");"));
    // As project administrator ur-cid may now add and remove role members, but updateProject still
    // returns false: roles are open to project administrators, project details are not.
    assertEquals(asList("true", "true", "true", "false"), run("ur-cid", "return addUserToRole(\"ur-bob\", \"URQ\", \"Users\"),\n"
        + "  userInRole(\"ur-bob\", \"URQ\", \"Users\"), removeUserFromRole(\"ur-bob\", \"URQ\", \"Users\"),\n"
        + "  updateProject(\"URQ\", \"Mine\", \"\", \"ur-cid\", \"\", \"\", false, 0);"));
    // Neither refused updateProject changed the name.
    assertEquals(asList("URQ Project"), run("admin", "return projectProps(\"URQ\").name;"));
  }

  @Test
  public void unknownUsersAndGroupsGiveEmptyAnswersOrErrors() throws Exception {
    // Unknown users and groups give false or an empty string instead of an error, and removing
    // ur-bob from a group it is not in also returns false.
    assertEquals(asList("false", "false", "false", "", "false", "false", "", "", "false"),
        run("admin", "return addUserToGroup(\"ur-nobody\", \"jira-users\"), addUserToGroup(\"ur-bob\", \"ur-nogroup\"),\n"
            + "  userInGroup(\"ur-nogroup\", \"ur-bob\"), userGroups(\"ur-nobody\"), addUserToRole(\"ur-nobody\", \"URP\", \"Users\"),\n"
            + "  addGroupToRole(\"ur-nogroup\", \"URP\", \"Users\"), userFullName(\"ur-nobody\"), getUserProperty(\"ur-nobody\", \"team\"),\n"
            + "  removeUserFromGroup(\"ur-bob\", \"jira-administrators\");"));
    // setUserProperty is the exception: an unknown user fails the script with ERROR.
    assertTrue(run("admin", "return setUserProperty(\"ur-nobody\", \"team\", \"red\");").get(0).startsWith("ERROR"));
  }
}
