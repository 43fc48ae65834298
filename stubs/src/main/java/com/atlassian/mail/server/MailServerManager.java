// Stand-in for the host's com.atlassian.mail.server.MailServerManager (Jira and its libraries are not rebuilt).
package com.atlassian.mail.server;

public interface MailServerManager {
    SMTPMailServer getDefaultSMTPMailServer();
}
