/*
 * Schedules SIL jobs from a script run as the administrator, then watches their output files to
 * count how often each one ran. There are four schedules: once after an interval, once at a date,
 * repeated at an interval, and by cron. Afterwards the two repeating jobs are unscheduled, and the
 * test checks that no job keys remain. A second test checks that a zero interval or a date in the
 * past is refused.
 */
package com.dorrizo.jira.commons.silrunner;

import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Scripts schedule SIL jobs on the host's scheduler: once after an interval or at a date, and at the times of a
 * cron expression until unscheduled.
 */
public class SilJobsHostTest {

  @Test
  public void jobsRunAtTheirScheduleUntilUnscheduled() throws Exception {
    File silHome = new File(home(), "silprograms");
    // The job appends "ran" to a file named after its first argument. Each schedule therefore
    // counts its runs in its own file: in.txt, at.txt, every.txt and cron.txt.
    FileUtils.writeStringToFile(new File(silHome, "job.sil"), "printInFile(argv[0] + \".txt\", \"ran\");", "UTF-8");

    String keys = runScript("admin", null, "runJobIn(\"job.sil\", {\"in\"}, \"1s\");"
        + "runJobAt(\"job.sil\", {\"at\"}, currentDate() + \"2s\");"
        + "runJobInRepeat(\"job.sil\", {\"every\"}, \"1s\");"
        + "runJobCron(\"job.sil\", {\"cron\"}, \"* * * * * ?\");"
        + "return getJobKeys();").get(0);

    String job = new File(silHome, "job.sil").getAbsolutePath();
    // getJobKeys returns the keys joined by "|", and the split must give one key per schedule,
    // four in all.
    assertEquals(4, keys.split("\\|").length);
    // A key is the job's absolute path followed by a bracketed first argument, for example
    // "<path>/job.sil [cron]". The unschedule call below builds its keys the same way.
    assertTrue(keys.contains(job + " [cron]"));
    // Polls up to 100 times at 100 ms, about 10 seconds in all. The one-shot jobs must have run
    // exactly once, and each repeating job at least twice.
    for (int i = 0; i < 100 && !(runs("in") == 1 && runs("at") == 1 && runs("every") >= 2 && runs("cron") >= 2); i++) {
      Thread.sleep(100);
    }
    assertTrue(runs("in") == 1 && runs("at") == 1 && runs("every") >= 2 && runs("cron") >= 2);
    // The two one-shot jobs are no longer listed by now. Once both repeating jobs are unscheduled,
    // getJobKeys returns an empty string, which is the script's only result.
    assertEquals(Arrays.asList(""), runScript("admin", null, "unscheduleJob(argv[0]); unscheduleJob(argv[1]); return getJobKeys();",
        job + " [every]", job + " [cron]"));
  }

  @Test
  public void jobsBelowOneSecondOrInThePastAreRefused() throws Exception {
    FileUtils.writeStringToFile(new File(home(), "silprograms/never.sil"), "return 1;", "UTF-8");
    // A zero interval, a zero repeat interval and a date one second in the past each make the call
    // return "false".
    assertEquals(Arrays.asList("false", "false", "false"), runScript("admin", null, "return runJobIn(\"never.sil\", {}, \"0s\"),"
        + " runJobInRepeat(\"never.sil\", {}, \"0s\"), runJobAt(\"never.sil\", {}, currentDate() - \"1s\");"));
  }

  /** The lines the job wrote in its file. */
  private static int runs(String name) throws Exception {
    File out = new File(home(), "silprograms/" + name + ".txt");
    // A job that never ran has written no file, which counts as zero runs.
    return out.exists() ? FileUtils.readLines(out, "UTF-8").size() : 0;
  }
}
