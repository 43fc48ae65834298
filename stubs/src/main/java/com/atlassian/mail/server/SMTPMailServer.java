// Stand-in for the host's com.atlassian.mail.server.SMTPMailServer (Jira and its libraries are not rebuilt).
package com.atlassian.mail.server;

public interface SMTPMailServer {
    String getHostname();

    String getPort();

    String getUsername();

    String getPassword();

    String getDefaultFrom();
}
