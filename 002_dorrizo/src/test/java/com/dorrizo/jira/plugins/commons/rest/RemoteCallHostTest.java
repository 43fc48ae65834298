/*
 * Tests the SIL call routine with a system name by running a second host in its own JVM with its
 * own temporary home. Before the tests, the child's standard output is read until its ready line,
 * whose tail is the address. That address is written into the first host's
 * kepler/rest-client.properties as the system remote. After all tests, the child process is
 * destroyed and awaited.
 */
package com.dorrizo.jira.plugins.commons.rest;

import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote call(system, program, args): a script of this host runs a script of a second host, which the
 * test starts as a separate process, and gets its values.
 */
public class RemoteCallHostTest {

  private static Process second;
  private static File secondHome;

  @BeforeClass
  public static void startSecondHost() throws Exception {
    secondHome = Files.createTempDirectory("jira-home-2").toFile();
    // The child reuses this JVM's java binary and class path, and port 0 lets it pick a free port.
    ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dhost.port=0", "-Djira.home=" + secondHome, "host.JiraHost");
    // The child's error stream goes to host.log in its home, so only standard output has to be
    // read here.
    second = java.redirectError(new File(secondHome, "host.log")).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream(), StandardCharsets.UTF_8));
    String line;
    // readLine gives null if the process ends before printing the line, and the check below
    // reports that.
    while ((line = out.readLine()) != null && !line.startsWith("Jira stand-in serving ")) {
      // the host prints its address once it serves
    }
    if (line == null) {
      throw new IllegalStateException("The second host did not start: see " + secondHome + "/host.log");
    }
    // Names the system remote at the printed address with admin credentials; home() also starts
    // the first host if none runs yet.
    FileUtils.writeStringToFile(new File(home(), "kepler/rest-client.properties"),
        "remote=" + line.substring("Jira stand-in serving ".length()) + "\nremote.user=admin\nremote.password=admin\n", "UTF-8");
  }

  @AfterClass
  public static void stopSecondHost() throws Exception {
    second.destroy();
    second.waitFor();
  }

  @Test
  public void callRunsTheScriptOnTheOtherHost() throws Exception {
    File program = new File(secondHome, "silprograms/remote.sil");
    FileUtils.writeStringToFile(program, "return \"remote \" + argv[0], 6 * 7;", "UTF-8");
    // The program's absolute path in the second home is passed as argv[0], and its two values come
    // back as a single value joined with |.
    assertEquals(Arrays.asList("remote x|42"), runScript("admin", null, "return call(\"remote\", argv[0], {\"x\"});", program.getPath()));
  }

  @Test
  public void anUnknownSystemGivesNoValues() throws Exception {
    // An unknown system gives one empty value rather than an error.
    assertEquals(Arrays.asList(""), runScript("admin", null, "return call(\"nosuch\", \"remote.sil\", {\"x\"});"));
  }
}
