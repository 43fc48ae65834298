/*
 * Checks that sendEmailFrom finds its template under the SIL home when the templates directory is
 * relative. The configuration makes the JUnit temporary folder the home, "mails" the templates
 * directory, and supplies a mail sender that records subject and body in a list instead of
 * delivering anything. The test writes the template at home/mails/report.tpl, runs a one-line
 * script, and expects exactly one recorded message. tearDown removes the configuration afterwards.
 */
package com.dorrizo.sil.lang.routines;

import static com.dorrizo.sil.lang.SilScripts.run;
import static com.dorrizo.sil.lang.SilScripts.write;
import static org.junit.Assert.assertEquals;

import com.dorrizo.sil.config.DefaultSilConfiguration;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.email.EmailAttachment;
import com.dorrizo.sil.email.MailSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sendEmailFrom with the mail sender and the templates directory that the library's caller hands in.
 */
public class MailRoutinesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the static configuration so this test's home, templates directory and sender do
        // not carry over to other tests.
        SilConfigurationProvider.setConfig(null);
    }

    /** A templates directory given relative is read under the SIL home. */
    @Test
    public void templateIsReadFromTheTemplatesDirectoryUnderTheSilHome() throws Exception {
        final List<String> sent = new ArrayList<String>();
        SilConfigurationProvider.setConfig(new DefaultSilConfiguration() {
            @Override
            public File getSilHomeDirectory() {
                return tmp.getRoot();
            }

            @Override
            public File getMailTemplatesDirectory() {
                return new File("mails");
            }

            @Override
            public MailSender getMailSender() {
                return new MailSender() {
                    public String getKey() {
                        return "test";
                    }

                    public String getName() {
                        return "test";
                    }

                    public void sendMail(String[] recipients, String[] ccRecipients, String subject, String message, String from,
                            List<EmailAttachment> attachments, boolean sendHtml) {
                        // Trimming makes the check ignore any whitespace around the template text.
                        sent.add(subject + ": " + message.trim());
                    }
                };
            }
        });
        // The template goes to the same relative path that getMailTemplatesDirectory names, under
        // the folder that getSilHomeDirectory returns.
        write(tmp.newFolder("mails"), "report.tpl", "Hello");
        // Arguments are the sender, the recipients, an empty cc list, the subject and the template
        // file name.
        run(write(tmp.getRoot(), "mail.sil", "sendEmailFrom(\"sil@example.com\", {\"dev@example.com\"}, {}, \"Build\", \"report.tpl\");"));
        assertEquals(Arrays.asList("Build: Hello"), sent);
    }
}
