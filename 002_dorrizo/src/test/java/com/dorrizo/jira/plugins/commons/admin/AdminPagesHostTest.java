/*
 * Drives the commons plugin's admin pages over HTTP, as a user would: GET to open a page, POST to
 * submit its form. The saved configuration is then checked through the page, the properties files,
 * or SIL scripts run afterwards. Tests that change shared settings set them back, most of them in
 * finally blocks, because all tests share one host. Two users and one project are created once for
 * the class. The "pages-pm" user leads the project and has no admin rights.
 */
package com.dorrizo.jira.plugins.commons.admin;

import static com.dorrizo.jira.testing.HostFixture.call;
import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.component.ComponentAccessor;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The commons plugin's admin pages in the stand-in host, used as an administrator would use them: open a page,
 * post its form, read the stored configuration back through the page, a file or a script.
 */
public class AdminPagesHostTest {

  /**
   * Path prefix of every admin page called here.
   */
  private static final String ADMIN = "/secure/admin/";
  private static final String USER = "pages-user";
  private static final String PM = "pages-pm";

  @BeforeClass
  public static void users() throws Exception {
    for (String name : new String[] { USER, PM }) {
      host().getJira().getUsers().addUser(ImmutableUser.newUser().name(name).displayName(name).emailAddress(name + "@localhost")
          .active(true).toUser(), name);
    }
    ComponentAccessor.getProjectManager().createProject("Pages", "PAGES", "", PM, "", null, null);
  }

  /**
   * Makes a GET when no form fields are given and a POST otherwise, always as "admin". The call's
   * result holds the status in [0] and the body in [1]. The status must be "200", and the body is
   * used as the failure message.
   */
  private static String page(String path, String... form) throws Exception {
    String[] answer = call(form.length == 0 ? "GET" : "POST", "admin", ADMIN + path, form);
    assertEquals(answer[1], "200", answer[0]);
    return answer[1];
  }

  @Test
  public void rawParametersOfTheChosenPluginAreShownSavedAndRememberedInTheSession() throws Exception {
    // A cookie manager keeps the session between calls, so the plugin chosen on one page is
    // remembered on the next. The finally block removes it again, and no other test keeps the
    // session.
    CookieHandler.setDefault(new CookieManager());
    try {
      // The raw parameter is shown as a form field named with the "prm_" prefix followed by its
      // key.
      assertTrue(page("GeneralParameters.jspa?selectedPlugin=katl-commons").contains("name=\"prm_sil.enable.warnings\" value=\"false\""));
      String saved = page("SILManager.jspa", "action", "submit", "selectedPlugin", "katl-commons", "prm_sil.enable.warnings", "true");
      assertTrue(saved.contains("Saved at "));
      // No selectedPlugin is passed this time. The page still shows the plugin's value because the
      // session remembered the plugin.
      assertTrue(page("GeneralParameters.jspa").contains("name=\"prm_sil.enable.warnings\" value=\"true\""));
      // Saving the raw parameter also changes what the SIL parameters page shows for warnings.
      assertTrue(page("SILParameters.jspa").contains("name=\"warnings\">\n      <option value=\"true\" selected>"));
    } finally {
      // Puts warnings back to false so that the other tests see the default.
      page("SILManager.jspa", "action", "submit", "selectedPlugin", "katl-commons", "prm_sil.enable.warnings", "false");
      CookieHandler.setDefault(null);
    }
  }

  @Test
  public void silParametersAreSavedAndTheCacheCleared() throws Exception {
    String saved = page("SILParameters!save.jspa", "caching", "true", "cacheSize", "42", "charset", "UTF-16", "warnings", "false",
        "emailDir", "mails", "emailLang", "RECEIVER_LANG", "mailSender", "jira-mail-queue");
    assertTrue(saved.contains("The configuration was saved."));
    String shown = page("SILParameters.jspa");
    for (String value : new String[] { "value=\"42\"", "<option value=\"UTF-16\" selected>", "value=\"mails\"",
        "<option value=\"RECEIVER_LANG\" selected>", "<option value=\"jira-mail-queue\" selected>" }) {
      assertTrue(value, shown.contains(value));
    }
    assertTrue(page("SILParameters!clearCache.jspa").contains("The script cache was cleared."));
    // An unknown charset is refused, and the message names the rejected value.
    assertTrue(page("SILParameters!save.jspa", "charset", "none-such").contains("The configuration could not be saved: none-such"));
    // Restores the charset, email folder, email language and mail sender values used by the other
    // tests.
    page("SILParameters!save.jspa", "charset", "UTF-8", "emailDir", "emails", "emailLang", "SENDER_LANG", "mailSender", "smtp-direct");
  }

  @Test
  public void runnerParametersAreSavedAndTheRawSwitchShowsTheRawPagesLinks() throws Exception {
    // With rawParams set to true, the summary page links to the raw GeneralParameters page.
    page("CommonsParameters!save.jspa", "noThreads", "4", "timeToLive", "120000", "checkpointIntvl", "1000", "rawParams", "true");
    String shown = page("CommonsParameters.jspa");
    assertTrue(shown, shown.contains("value=\"4\"") && shown.contains("value=\"120000\"") && shown.contains("value=\"1000\""));
    assertTrue(page("AdminSummary.jspa").contains("/jira/secure/admin/GeneralParameters.jspa"));
    // Sets the runner values back and turns rawParams off. The summary then links to the redirect
    // page and no longer to GeneralParameters.
    page("CommonsParameters!save.jspa", "noThreads", "3", "timeToLive", "3600000", "checkpointIntvl", "300000", "rawParams", "false");
    String links = page("AdminSummary.jspa");
    assertTrue(links.contains("/jira/secure/admin/KRedi!config.jspa") && !links.contains("GeneralParameters"));
  }

  @Test
  public void onlyAdministratorsSeeTheLinksAndOpenThePages() throws Exception {
    // The project lead sees the SIL heading but no links under it.
    String pm = call("GET", PM, ADMIN + "AdminSummary.jspa")[1];
    assertTrue(pm, pm.contains("<h2>SIL</h2>") && !pm.contains("<li>"));
    // A plain user sees no section headings at all.
    assertFalse(call("GET", USER, ADMIN + "AdminSummary.jspa")[1].contains("<h2>"));
    for (String path : new String[] { "CommonsParameters!save.jspa", "GeneralParameters.jspa", "RestSystemsConfig.jspa", "KRedi!config.jspa" }) {
      // Each admin page, and the save action too, answers 403 to a plain user.
      assertEquals(path, "403", call("GET", USER, ADMIN + path)[0]);
    }
    // An anonymous call is answered with 401, not 403.
    assertEquals("401", call("GET", null, ADMIN + "SILParameters.jspa")[0]);
  }

  @Test
  public void ldapSettingsAreSavedAndTheNextScriptUsesThem() throws Exception {
    String base = "dc=example,dc=com";
    // An in-memory LDAP server holds one entry with a mail attribute. With the schema set to null
    // it accepts the "user" object class, and the bind account and password are registered for it.
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(base);
    cfg.setSchema(null);
    cfg.addAdditionalBindCredentials("cn=sil," + base, "secret");
    // Port 0 lets the server pick a free port, which getListenPort returns below.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
    server.add("dn: " + base, "objectClass: domain", "dc: example");
    server.add("dn: cn=Jane," + base, "objectClass: user", "cn: Jane", "sAMAccountName: jane", "mail: jane@example.com");
    server.startListening();
    try {
      String url = "ldap://127.0.0.1:" + server.getListenPort() + "/";
      assertTrue(page("LdapConfiguration!save.jspa", "ldapUrl", url, "ldapBaseDN", base, "ldapUser", "cn=sil," + base, "ldapPassword", "secret",
          "ldapDirectory", "ACTIVE_DIRECTORY").contains("value=\"" + url + "\""));
      // The next script uses the saved LDAP settings at once. It finds the entry by sAMAccountName
      // and returns its mail attribute.
      assertEquals(Arrays.asList("jane@example.com"), runScript("admin", null, "return ldapUserRecord(\"mail\", \"(sAMAccountName=jane)\");"));
    } finally {
      server.shutDown(true);
      // Shuts the server down and sets the URL back to its placeholder form.
      page("LdapConfiguration!save.jspa", "ldapUrl", "ldap://server:port/");
    }
  }

  @Test
  public void restSystemsAreListedAddedEditedAndDeletedInTheirFile() throws Exception {
    // The REST systems page keeps its systems in this file under the home folder.
    File file = new File(home(), "kepler/rest-client.properties");
    page("RestSystemsConfig!add.jspa", "system", "pages", "systemUrl", "http://127.0.0.1:1/jira", "systemUser", "u", "systemPassword", "p");
    String edited = page("RestSystemsConfig!saveSystem.jspa", "system", "pages", "systemUrl", "http://127.0.0.1:2/jira", "systemUser", "u",
        "systemPassword", "p");
    assertTrue(edited, edited.contains("<td>pages</td>") && edited.contains("value=\"http://127.0.0.1:2/jira\""));
    // Editing replaces the URL and keeps the user and password. The helper joins the three stored
    // values with "|".
    assertEquals("http://127.0.0.1:2/jira|u|p", stored(file, "pages"));
    // A blank system name is refused.
    assertTrue(page("RestSystemsConfig!add.jspa", "system", " ").contains("The configuration could not be saved: no system name"));
    // Deleting a name that is not in the file is refused, and the message names it.
    assertTrue(page("RestSystemsConfig!delete.jspa", "system", "other").contains("The configuration could not be saved: unknown system other"));
    page("RestSystemsConfig!delete.jspa", "system", "pages");
    // Delete removes all three keys, so each one reads back as null.
    assertEquals("null|null|null", stored(file, "pages"));

    // SOAP systems go to a separate file. A system added without a user or password stores only
    // its URL.
    page("SoapSystemsConfig!add.jspa", "system", "ws", "systemUrl", "http://127.0.0.1:3/ws");
    assertEquals("http://127.0.0.1:3/ws|null|null", stored(new File(home(), "kepler/ws-client.properties"), "ws"));
  }

  @Test
  public void restUsersAllowedDecideWhoRunsScripts() throws Exception {
    try {
      // The allowed-users field is trimmed before it is shown: " admin " becomes "admin".
      assertTrue(page("RestSystemsConfig!save.jspa", "restUsers", " admin ").contains("value=\"admin\""));
      assertEquals(Arrays.asList("1"), runScript("admin", null, "return 1;"));
      // A user who is not on the list gets an answer starting with "ERROR: " instead of the
      // script's result.
      assertTrue(runScript(USER, null, "return 1;").get(0).startsWith("ERROR: "));
    } finally {
      // An empty list is restored in finally. The call after the block shows that an empty list
      // lets any user run scripts.
      page("RestSystemsConfig!save.jspa", "restUsers", "");
    }
    assertEquals(Arrays.asList("1"), runScript(USER, null, "return 1;"));
  }

  @Test
  public void redirectPageRunsItsScriptAndRedirectsToTheFirstValue() throws Exception {
    String config = page("KRedi!config.jspa");
    // Takes the src of the first script tag. The offset of 13 is the length of `<script src="`.
    String ace = config.substring(config.indexOf("<script src=\"") + 13, config.indexOf("\"></script>"));
    assertTrue(ace, ace.endsWith("/download/resources/com.dorrizo.jira.plugins.commons:ace-sil-editor/aceforsil/ace.js"));
    // The editor's URL is made relative to the host by removing the base URL. It is fetched with
    // no user.
    String[] editor = call("GET", null, ace.substring(host().getBaseUrl().length()));
    assertTrue(editor[0].equals("200") && editor[1].contains("var ACE_NAMESPACE = \"ace\""));

    // The redirect script returns two values. Only the first is used as the target, and "ignored"
    // is never followed.
    assertTrue(page("KRedi!saveConfig.jspa", "silscript", "return argv[\"to\"] + \"/ace.js\", \"ignored\";").contains("The script was saved."));
    // The 7 characters removed are "/ace.js". The script adds them back from argv["to"], so the
    // redirect must end at the same editor file.
    String[] redirected = call("GET", null, "/secure/KRedi.jspa?to=" + ace.substring(0, ace.length() - 7));
    assertEquals(editor[1], redirected[1]);

    // A script with a syntax error shows an error and is not saved.
    String bad = page("KRedi!saveConfig.jspa", "silscript", "return 1 +;");
    assertTrue(bad.contains("class=\"error\"") && !bad.contains("was saved"));
    // An empty script is accepted. Running it gives no target, so the redirect page shows its
    // error with status 200.
    assertTrue(page("KRedi!saveConfig.jspa", "silscript", "").contains("The script was saved."));
    String[] error = call("GET", USER, "/secure/KRedi.jspa");
    assertTrue(error[1], error[0].equals("200") && error[1].contains("<h1>Redirect error</h1>") && error[1].contains("The redirect script failed."));
  }

  /** A system's URL, user and password in a remote systems file. */
  private static String stored(File file, String system) throws Exception {
    // Reads the file with java.util.Properties. A key that is absent reads as "null" in the joined
    // string.
    Properties props = new Properties();
    try (Reader r = new FileReader(file)) {
      props.load(r);
    }
    return props.getProperty(system) + "|" + props.getProperty(system + ".user") + "|" + props.getProperty(system + ".password");
  }
}
