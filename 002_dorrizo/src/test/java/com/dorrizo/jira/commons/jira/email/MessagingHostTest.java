/*
 * Checks that scripts send mail through both channels the plugin can be set to, direct SMTP and
 * the host's mail queue, and that mail and SMS both return false when nothing is set up. One
 * GreenMail server runs for the whole class; before each test its mailboxes are purged and the
 * host's SMTP settings are pointed at it. channel saves the chosen channel as the plugin's
 * parameters page does, so it must run before the script that sends.
 */
package com.dorrizo.jira.commons.jira.email;

import static com.dorrizo.jira.testing.HostFixture.home;
import static com.dorrizo.jira.testing.HostFixture.host;
import static com.dorrizo.jira.testing.HostFixture.runScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrizo.jira.testing.HostFixture;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Scripts send mail through the host's SMTP server on both channels of the commons plugin, and SMS.
 */
public class MessagingHostTest {

  /**
   * The format fills in the routine name, then the template name or body, then the language;
   * argv[0] is the attachment path passed as the script's argument.
   */
  private static final String SEND = "return %s(\"jira@example.com\", {\"dev@example.com\"}, {}, \"Build\", \"%s\", \"%s\", {argv[0]});";

  private static GreenMail smtp;

  @BeforeClass
  public static void startSmtp() {
    smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    smtp.setUser("jira@example.com", "jira", "secret");
  }

  @AfterClass
  public static void stopSmtp() {
    smtp.stop();
  }

  @Before
  public void useSmtp() throws Exception {
    // Purging earlier mail lets each test read its own message as getReceivedMessages()[0].
    smtp.purgeEmailFromAllMailboxes();
    HostFixture.setting("smtp.host", "127.0.0.1");
    HostFixture.setting("smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    HostFixture.setting("smtp.user", "jira");
    HostFixture.setting("smtp.password", "secret");
    HostFixture.setting("smtp.from", "jira@example.com");
  }

  @Test
  public void directChannelSendsTheTemplateInTheLanguageWithTheAttachment() throws Exception {
    channel("smtp-direct");
    File emails = new File(home(), "kepler/emails");
    FileUtils.writeStringToFile(new File(emails, "report.tpl"), "Hello $recipient$", "UTF-8");
    FileUtils.writeStringToFile(new File(emails, "de/report.tpl"), "Hallo $recipient$", "UTF-8");

    // The language de picks emails/de/report.tpl over the root template, and $recipient$ is filled
    // with the recipient's address.
    assertEquals(Arrays.asList("true"), runScript("admin", null, String.format(SEND, "sendEmail", "report.tpl", "de"), report()));

    MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
    assertEquals("Hallo dev@example.com", parts.getBodyPart(0).getContent());
    assertEquals("report.txt", parts.getBodyPart(1).getFileName());
  }

  @Test
  public void queueChannelSendsThroughTheHostsMailQueue() throws Exception {
    channel("jira-mail-queue");
    assertEquals(Arrays.asList("true"), runScript("admin", null, String.format(SEND, "sendHtmlEmail", "<b>done</b>", ""), report()));

    // The queue delivers later, so the test waits up to ten seconds for one message instead of
    // reading at once.
    assertTrue(smtp.waitForIncomingEmail(10000, 1));
    MimeMessage mail = smtp.getReceivedMessages()[0];
    MimeMultipart parts = (MimeMultipart) mail.getContent();
    assertEquals("<b>done</b>", parts.getBodyPart(0).getContent());
    assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
    assertEquals("report.txt", parts.getBodyPart(1).getFileName());
  }

  @Test
  public void nothingIsSentWithoutSmtpServerOrSmsIntegration() throws Exception {
    // With smtp.host cleared there is no server, and both sendEmailFrom and sms return false
    // rather than failing the script.
    HostFixture.setting("smtp.host", null);
    channel("smtp-direct");
    assertEquals(Arrays.asList("false", "false"), runScript("admin", null,
        "return sendEmailFrom(\"jira@example.com\", {\"dev@example.com\"}, {}, \"Build\", \"done\"), sms(\"Jira\", \"+100\", \"done\");"));
  }

  private static String report() throws Exception {
    // Writes a small file under home() and returns its path for argv[0].
    File report = new File(home(), "report.txt");
    FileUtils.writeStringToFile(report, "42", "UTF-8");
    return report.getPath();
  }

  /** Chooses the mail channel as the plugin's SIL parameters page saves it. */
  private static void channel(String key) throws Exception {
    // The action is reached by class name through the plugin's autowire, so its setter and save
    // are called by reflection.
    Object action = host().getPlugin("com.dorrizo.jira.plugins.commons").autowire("com.dorrizo.jira.plugins.commons.admin.SILParametersAction");
    action.getClass().getMethod("setMailSender", String.class).invoke(action, key);
    action.getClass().getMethod("doSave").invoke(action);
  }
}
