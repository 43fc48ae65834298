/*
 * Checks that DirectMailSender sends mail at once through the default SMTP server that
 * JiraManagers hands out, logging in with that server's user and password. Each test starts an
 * in-process GreenMail SMTP server on a free port with one account, points JiraManagers at a
 * server built on that port with a chosen password, and clears the manager afterwards. The first
 * test reads the delivered message back; the second expects a MessagingException when the password
 * does not match the account.
 */
package com.dorrizo.jira.commons.jira.email;

import static org.junit.Assert.assertEquals;

import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.email.EmailAttachment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.util.Collections;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectMailSenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail smtp;

    @Before
    public void startSmtp() {
        // A dynamic port keeps runs from colliding on a fixed SMTP port.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        smtp.setUser("jira@example.com", "jira", "secret");
    }

    @After
    public void stopSmtp() {
        smtp.stop();
        // Resetting the manager keeps one test's server from reaching the next test.
        JiraManagers.setMailServerManager(null);
    }

    @Test
    public void sendsAtOnceThroughTheDefaultServerSigningIn() throws Exception {
        useServer("secret");
        File report = tmp.newFile("report.txt");
        FileUtils.writeStringToFile(report, "42", "UTF-8");

        // The attachment arrives under the name given to EmailAttachment, result.txt, not under
        // the file's own name.
        new DirectMailSender().sendMail(new String[] { "dev@example.com" }, null, "Build", "<b>done</b>", null,
                Collections.singletonList(new EmailAttachment("result.txt", report, "text/plain")), true);

        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Build", mail.getSubject());
        // The sender address comes from the server's getDefaultFrom.
        assertEquals("jira@example.com", mail.getFrom()[0].toString());
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        assertEquals("<b>done</b>", parts.getBodyPart(0).getContent());
        assertEquals("result.txt", parts.getBodyPart(1).getFileName());
    }

    @Test(expected = MessagingException.class)
    public void theServersPasswordIsTheOneSent() throws Exception {
        useServer("wrong");
        new DirectMailSender().sendMail(new String[] { "dev@example.com" }, null, "Build", "done", null, null, false);
    }

    /**
     * The server points at GreenMail's host and port, and only its password varies between tests;
     * the anonymous manager returns it as the default server.
     */
    private void useServer(final String password) {
        final SMTPMailServer server = new SMTPMailServer() {
            public String getHostname() {
                return "127.0.0.1";
            }

            public String getPort() {
                return String.valueOf(smtp.getSmtp().getPort());
            }

            public String getUsername() {
                return "jira";
            }

            public String getPassword() {
                return password;
            }

            public String getDefaultFrom() {
                return "jira@example.com";
            }
        };
        JiraManagers.setMailServerManager(new MailServerManager() {
            public SMTPMailServer getDefaultSMTPMailServer() {
                return server;
            }
        });
    }
}
