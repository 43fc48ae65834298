/*
 * Checks that plugin settings written through one configuration service are read back whole by a
 * second, separate service instance, and that loading entity definitions from absent files fails.
 * The bundle activator is started once before any test so that the entity store both services use
 * is in place.
 */
package com.dorrizo.jira.commons.jira.kconfig;

import static org.junit.Assert.assertEquals;

import com.dorrizo.jira.commons.jira.kconfig.dc.ClusterizablePluginConfigurationService;
import com.dorrizo.jira.commons.ofbiz.GenericDelegatorLoader;
import com.dorrizo.jira.commons.ofbiz.OfbizDataException;
import com.dorrizo.jira.plugins.commons.admin.KBundleActivator;

import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plugin's settings, stored in the entities that the bundle activator loads into the delegator.
 */
public class PluginConfigurationStoreTest {

    @BeforeClass
    public static void startBundle() {
        // The activator is started with no bundle context. It runs once for the class, so both
        // tests share whatever it sets up.
        new KBundleActivator().start(null);
    }

    @Test
    public void settingsOutliveTheServiceThatWroteThem() {
        // The writer and the reader are two distinct instances. The reader can only see the values
        // through the store, not through the writer's memory.
        ClusterizablePluginConfigurationService writer = new ClusterizablePluginConfigurationService(null);
        long id = writer.registerPlugin("store-test");
        // The value is 300 characters long, and it must come back unchanged.
        String longValue = StringUtils.repeat("x", 300);
        writer.setConfigurationValue(id, "mail.dir", "emails");
        writer.setConfigurationValue(id, "mail.template", longValue);
        writer.setConfigurationValue(id, "ldap.url", "ldap://localhost/");

        ClusterizablePluginConfigurationService reader = new ClusterizablePluginConfigurationService(null);
        assertEquals(id, reader.getPluginId("store-test"));
        assertEquals(longValue, reader.getConfigurationValue(id, "mail.template"));
        // The name pattern "mail%" takes both "mail." keys and leaves out "ldap.url". The
        // comparison goes through TreeSet so that key order does not matter.
        assertEquals(new TreeSet<String>(Arrays.asList("mail.dir", "mail.template")),
                new TreeSet<String>(reader.getConfigsMatchingName("store-test", "mail%").keySet()));
    }

    @Test(expected = OfbizDataException.class)
    public void anEntityFileThatIsNotThereStopsTheLoad() {
        // Both entity files named here do not exist, so the load is expected to throw
        // OfbizDataException.
        new GenericDelegatorLoader("default", getClass()).loadXMLFiles("x", "/no/such/entitymodel.xml", "x", "/no/such/entitygroup.xml");
    }
}
