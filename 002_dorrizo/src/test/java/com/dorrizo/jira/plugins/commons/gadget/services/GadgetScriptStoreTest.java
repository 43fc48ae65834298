/*
 * Checks the gadget script store and the security rule store together. A script descriptor is
 * inserted, and an admin rule is added to its id. Reading the rules back gives two, so the script
 * insert stored a rule of its own. A new store instance then reads the exec path back by id. The
 * plugin's activator is started once, with a null context, before any test.
 */
package com.dorrizo.jira.plugins.commons.gadget.services;

import static org.junit.Assert.assertEquals;

import com.dorrizo.jira.plugins.commons.admin.KBundleActivator;
import com.dorrizo.jira.plugins.commons.gadget.services.ofbiz.RunGadgetSecurityOfbizImpl;
import com.dorrizo.jira.plugins.commons.gadget.services.ofbiz.RunGadgetSilScriptOfbizImpl;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class GadgetScriptStoreTest {

    @BeforeClass
    public static void startBundle() {
        // Runs once for the class, before any store is created, so whatever the activator starts
        // is in place for every test.
        new KBundleActivator().start(null);
    }

    @Test
    public void aNewProgramIsPublicUntilItGetsRules() {
        DBSilDescriptor script = new RunGadgetSilScriptOfbizImpl(null)
                .insert(new DBSilDescriptor(0L, "store-test", "report", "a report", "/sil/report.sil", "/sil/report-params.sil"));
        RunGadgetSecurityOfbizImpl rules = new RunGadgetSecurityOfbizImpl(null);
        // Uses the id of the descriptor that insert returned, so the rule is tied to the stored
        // script row.
        rules.insert(new DBSecurityDescriptor(0L, script.getId(), "admin", null, null, null));

        Set<DBSecurityDescriptor> stored = rules.getByScriptId(script.getId());
        // One rule more than the test adds: the admin rule plus the one the script insert made.
        assertEquals(2, stored.size());
        DBSecurityDescriptor first = stored.iterator().next();
        // ordered by id: the public rule the insert made comes first, with every field empty
        assertEquals("", first.getUser() + first.getGroup() + first.getProject() + first.getRole());
        // A separate store instance reads the row by id, so the path comes back from storage, not
        // from the object this test holds.
        assertEquals("/sil/report.sil", new RunGadgetSilScriptOfbizImpl(null).getById(script.getId()).getExecScriptPath());
    }
}
