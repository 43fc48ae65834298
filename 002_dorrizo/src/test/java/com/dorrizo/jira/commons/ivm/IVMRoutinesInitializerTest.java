/*
 * Checks that the Jira routine set, registered once before all tests, can be called by name from a
 * SIL script and replaces the core mail routines in the shared routine registry. The registry is
 * static, so after the class finishes it registers the core mail routines again.
 */
package com.dorrizo.jira.commons.ivm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrizo.jira.commons.ivm.routines.JiraContextSendEmailRoutine;
import com.dorrizo.jira.commons.ivm.routines.scheduler.RunJobInRoutine;
import com.dorrizo.sil.lang.RoutineRegistry;
import com.dorrizo.sil.lang.SilScripts;
import com.dorrizo.sil.lang.routines.SendEmailRoutine;
import com.dorrizo.sil.lang.routines.SendHtmlEmailRoutine;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IVMRoutinesInitializerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void init() {
        // This registration runs once for the class, and both tests read the registry state it
        // leaves behind.
        IVMRoutinesInitializer.initJIRAContext();
    }

    /** The Jira routines replace the core mail routines; other tests get the core ones back. */
    @AfterClass
    public static void restoreCoreMailRoutines() {
        // These register the core mail routines again under the same names, which replaces the
        // Jira entries.
        RoutineRegistry.register(new SendEmailRoutine("sendEmail"));
        RoutineRegistry.register(new SendHtmlEmailRoutine("sendHtmlEmail"));
    }

    @Test
    public void aScriptCallsAJiraRoutineByItsName() throws Exception {
        File script = SilScripts.write(tmp.getRoot(), "ctx.sil", "return isIssueContext();");
        // The run returns each script result as a string. Here that is a single false from the
        // Jira routine.
        assertEquals(Arrays.asList("false"), SilScripts.run(script));
    }

    @Test
    public void aFlagGivesTwoNamesAndTheJiraMailRoutinesTakeTheCoreNames() {
        // Two registry names resolve to the same routine class.
        assertTrue(RoutineRegistry.get("runJobIn") instanceof RunJobInRoutine);
        assertTrue(RoutineRegistry.get("runJobInRepeat") instanceof RunJobInRoutine);
        // After initialisation the core mail names map to the Jira mail routine.
        assertTrue(RoutineRegistry.get("sendEmail") instanceof JiraContextSendEmailRoutine);
        assertTrue(RoutineRegistry.get("sendHtmlEmail") instanceof JiraContextSendEmailRoutine);
    }
}
