/*
 * Tests the SIL LDAP routines against an UnboundID in-memory directory that listens on the
 * loopback address and holds two Active Directory-style users, both with a memberOf value of the
 * Developers group. setUp builds, seeds and starts the server, then records its URL. Each test
 * first calls configure to install a configuration that points at a URL, then hands that
 * configuration to LDAPUserConfig.reset, and then runs a SIL script. tearDown stops the server and
 * resets both the configuration and LDAPUserConfig, so the next test starts from neither.
 */
package com.dorrizo.sil.lang.routines;

import static com.dorrizo.sil.lang.SilScripts.run;
import static com.dorrizo.sil.lang.SilScripts.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrizo.sil.config.DefaultSilConfiguration;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.ldap.LDAPUserConfig;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ldapUserRecord, ldapUserAttr, ldapUserList, ldapUserStruct against an in-memory directory holding
 * entries shaped like Active Directory users, reached through the Active Directory accessor.
 */
public class LdapRoutinesTest {
    private static final String BASE = "dc=example,dc=com";
    private static final String DEVS = "cn=Developers,ou=Groups," + BASE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InMemoryDirectoryServer server;

    private String url;

    @Before
    public void setUp() throws Exception {
        // Every entry added below must sit at or under this base DN, or the server rejects the
        // add.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        // With schema checking off, entries may carry the user class and these attributes without
        // the server rejecting them.
        cfg.setSchema(null); // the Active Directory attributes (sAMAccountName, memberOf...)
        // This bind DN needs no entry of its own, and it and its password must match what
        // configure returns from getLdapUser and getLdapPassword.
        cfg.addAdditionalBindCredentials("cn=sil,ou=Services," + BASE, "secret");
        // Port 0 lets the system pick a free port, which getListenPort gives after startListening;
        // the null argument sets up no StartTLS, so the URL is plain ldap.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(cfg);
        // Parent entries go in first because the server refuses an entry whose parent does not
        // exist.
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add("dn: ou=Users," + BASE, "objectClass: organizationalUnit", "ou: Users");
        // Developers is only a memberOf value here: no group entry is ever created for it.
        user("Jane Doe", "jdoe", "jane@example.com");
        user("John Roe", "jroe", "john@example.com");
        server.startListening();
        // The URL ends at the slash and carries no base DN; the base comes from getLdapBaseDN
        // instead.
        url = "ldap://127.0.0.1:" + server.getListenPort() + "/";
    }

    private void user(String cn, String account, String mail) throws Exception {
        String dn = "cn=" + cn + ",ou=Users," + BASE;
        // The DN is also stored as a distinguishedName attribute, as Active Directory entries
        // carry one.
        server.add("dn: " + dn, "objectClass: person", "objectClass: user", "cn: " + cn, "sAMAccountName: " + account,
                "mail: " + mail, "memberOf: " + DEVS, "distinguishedName: " + dn);
    }

    /**
     * Only the LDAP getters are overridden, and the directory type is ACTIVE_DIRECTORY; reset runs
     * after setConfig so that it reads the configuration just installed.
     */
    private void configure(final String ldapUrl) {
        SilConfigurationProvider.setConfig(new DefaultSilConfiguration() {
            @Override public String getLdapBaseDN() { return BASE; }
            @Override public String getLdapUrl() { return ldapUrl; }
            @Override public String getLdapUser() { return "cn=sil,ou=Services," + BASE; }
            @Override public String getLdapPassword() { return "secret"; }
            @Override public String getLdapDirectory() { return "ACTIVE_DIRECTORY"; }
        });
        LDAPUserConfig.reset(SilConfigurationProvider.getConfig());
    }

    @After
    public void tearDown() {
        // The true argument also closes open client connections, so a routine still connected
        // cannot keep the server alive.
        server.shutDown(true);
        SilConfigurationProvider.setConfig(null);
        LDAPUserConfig.reset(SilConfigurationProvider.getConfig());
    }

    @Test
    public void readsAUsersAttributesAndAUserList() throws Exception {
        configure(url);
        List<String> values = run(write(tmp.getRoot(), "ldap.sil",
                "string[] mail = ldapUserRecord(\"mail\", \"(sAMAccountName=jdoe)\");",
                "string[] ou = ldapUserAttr(\"ou\", \"(&(objectClass=user)(sAMAccountName=jdoe))\");",
                "string[] account = ldapUserRecord(\"sAMAccountName\", \"Jane Doe\", \"\", \"" + DEVS + "\", \"\", \"user\");",
                "string[] list = ldapUserList({\"sAMAccountName\", \"mail\"}, \"(memberOf=" + DEVS + ")\");",
                "JLdapUserStruct[] found = ldapUserStruct(\"(mail=john@example.com)\");",
                "return mail, ou, account, list, found[0].DN + \"|\" + found[0].attributes[\"sAMAccountName\"].value[0];"));
        // run gives one string per returned value, with array elements joined by "|". The indexes
        // skip 3 because the list's user order varies.
        assertEquals(Arrays.asList("jane@example.com", "Users", "jdoe", "cn=John Roe,ou=Users," + BASE + "|jroe"),
                Arrays.asList(values.get(0), values.get(1), values.get(2), values.get(4)));
        // the users come in no set order, each with its values in the order asked
        assertTrue(values.get(3), Arrays.asList("jdoe|jane@example.com|jroe|john@example.com",
                "jroe|john@example.com|jdoe|jane@example.com").contains(values.get(3)));
    }

    @Test
    public void theDefaultUrlSwitchesLdapOff() throws Exception {
        // The test expects this URL to make the routine throw the message checked below, even
        // though the in-memory server is still running.
        configure("ldap://server:port/");
        try {
            run(write(tmp.getRoot(), "off.sil", "return ldapUserRecord(\"mail\", \"(sAMAccountName=jdoe)\");"));
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("LDAP is off");
        } catch (Exception e) {
            // endsWith leaves any text ahead of the message unchecked.
            assertTrue(e.getMessage(), e.getMessage().endsWith("Cannot access the LDAP. Not configured?"));
        }
    }
}
