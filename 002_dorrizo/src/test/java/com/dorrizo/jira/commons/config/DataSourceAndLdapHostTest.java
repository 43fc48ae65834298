/*
 * Starts an in-memory H2 database and an in-memory LDAP server once for the whole class. It
 * registers the database in the host settings under the name jiradb. Each test then runs a SIL
 * script as admin through HostFixture and compares the values returned, as strings. Each LDAP test
 * first writes the plugin's LDAP configuration through its admin action, so the test results
 * depend on that call, not on the order of the tests.
 */
package com.dorrizo.jira.commons.config;

import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrizo.jira.testing.HostFixture;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Jira scripts reach a data source of the host's settings (ds.*) through JNDI, and the LDAP server that the
 * commons plugin's LDAP configuration names.
 */
public class DataSourceAndLdapHostTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database after the setup connection closes; without it,
   * the table would be gone before any script ran.
   */
  private static final String H2 = "jdbc:h2:mem:hostds;DB_CLOSE_DELAY=-1";
  private static final String BASE = "dc=example,dc=com";

  private static InMemoryDirectoryServer ldap;

  @BeforeClass
  public static void startServers() throws Exception {
    try (Connection c = DriverManager.getConnection(H2, "sa", ""); Statement st = c.createStatement()) {
      st.execute("create table people(id int primary key, name varchar(50))");
      st.execute("insert into people values (1, 'Ann'), (2, 'Bob')");
    }
    // The middle part of each setting name, jiradb, is the name scripts pass to sql and
    // databaseAvailable.
    HostFixture.setting("ds.jiradb.url", H2);
    HostFixture.setting("ds.jiradb.user", "sa");
    HostFixture.setting("ds.jiradb.password", "");

    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
    // With no schema, the server accepts the user object class and the sAMAccountName attribute
    // without defining them.
    cfg.setSchema(null);
    // These credentials match the User and Password that configureLdap saves.
    cfg.addAdditionalBindCredentials("cn=jira," + BASE, "secret");
    // Port 0 lets the system pick a free port, which is read back through getListenPort.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    ldap = new InMemoryDirectoryServer(cfg);
    ldap.add("dn: " + BASE, "objectClass: domain", "dc: example");
    ldap.add("dn: cn=Jane Doe," + BASE, "objectClass: user", "cn: Jane Doe", "sAMAccountName: jdoe", "mail: jane@example.com");
    ldap.startListening();
  }

  @AfterClass
  public static void stopServers() {
    // true also closes the connections that are still open.
    ldap.shutDown(true);
  }

  @Test
  public void sqlQueriesTheDataSourceOfTheSettings() throws Exception {
    // Worked: the query with id 2 gives Bob, ABS of -3 gives 3, and the data source answers,
    // giving true. Every value comes back as a string.
    assertEquals(Arrays.asList("Bob", "3", "true"), runScript("admin", null, "return sql(\"jiradb\", \"select name from people where id = ?\", 2),"
        + " sqlCallStoredProcedure(\"jiradb\", \"ABS\", -3), databaseAvailable(\"jiradb\");"));
  }

  @Test
  public void anUnknownDataSourceGivesNoRows() throws Exception {
    // An unknown data source gives an empty result and false, not a script error.
    assertEquals(Arrays.asList("", "false"), runScript("admin", null,
        "return sql(\"nosuchdb\", \"select name from people\"), databaseAvailable(\"nosuchdb\");"));
  }

  @Test
  public void ldapRoutinesReadTheConfiguredServer() throws Exception {
    configureLdap("ldap://127.0.0.1:" + ldap.getListenPort() + "/");
    assertEquals(Arrays.asList("jane@example.com"), runScript("admin", null, "return ldapUserRecord(\"mail\", \"(sAMAccountName=jdoe)\");"));
  }

  @Test
  public void theDefaultLdapUrlLeavesLdapOff() throws Exception {
    configureLdap("ldap://server:port/");
    // the routine fails the script (a configured server it cannot reach would give no values)
    String result = runScript("admin", null, "return ldapUserRecord(\"mail\", \"(sAMAccountName=jdoe)\");").get(0);
    // The message is passed to assertTrue so that a failure shows what the script returned.
    assertTrue(result, result.startsWith("ERROR: "));
  }

  /** Saves the LDAP values as the plugin's LDAP configuration page does. */
  private static void configureLdap(String url) throws Exception {
    // Gets an instance of the action built by the plugin itself; its class and methods are reached
    // only by name. Renaming a setter or doSave therefore breaks this helper at run time, not at
    // compile time.
    Object action = host().getPlugin("com.dorrizo.jira.plugins.commons").autowire("com.dorrizo.jira.plugins.commons.admin.LdapConfigurationAction");
    String[][] values = { { "Url", url }, { "BaseDN", BASE }, { "User", "cn=jira," + BASE }, { "Password", "secret" }, { "Directory", "ACTIVE_DIRECTORY" } };
    for (String[] v : values) {
      // Each setter name is built from the first column, so Url calls setLdapUrl.
      action.getClass().getMethod("setLdap" + v[0], String.class).invoke(action, v[1]);
    }
    // The values take effect only once doSave has been called.
    action.getClass().getMethod("doSave").invoke(action);
  }
}
