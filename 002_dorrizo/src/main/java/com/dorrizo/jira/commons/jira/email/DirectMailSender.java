/*
 * Builds a MIME message and sends it right away through the default SMTP server configured in
 * JIRA. It takes the host, the optional port and the credentials from that server, and uses the
 * configured SIL charset for the subject and body. The body becomes the first part of a multipart,
 * followed by one part for each attachment.
 */
package com.dorrizo.jira.commons.jira.email;

import com.atlassian.mail.server.SMTPMailServer;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.email.EmailAttachment;
import com.dorrizo.sil.email.MailSender;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends the mail at once through JIRA's default SMTP server, signing in with the server's user
 * and password when it has a user.
 */
public class DirectMailSender extends MailSender {

  private static final Log LOG = LogFactory.getLog(DirectMailSender.class);

  @Override
  public String getKey() {
    return "smtp-direct";
  }

  @Override
  public String getName() {
    return "Direct SMTP";
  }

  @Override
  public void sendMail(String[] recipients, String[] ccRecipients, String subject, String message, String from,
      List<EmailAttachment> attachments, boolean sendHtml) throws MessagingException {
    // As with the queue sender, a null or empty TO list sends nothing.
    if (recipients == null || recipients.length == 0) {
      LOG.debug("Direct SMTP requires TO recipients, but got null");
      return;
    }
    // With no default server configured, the call fails instead of dropping the mail in silence.
    SMTPMailServer server = JiraManagers.getMailServerManager().getDefaultSMTPMailServer();
    if (server == null) {
      throw new MessagingException("No default SMTP mail server is configured in JIRA");
    }
    Properties props = new Properties();
    props.put("mail.smtp.host", server.getHostname());
    // Without a port the JavaMail default for SMTP applies.
    if (server.getPort() != null) {
      props.put("mail.smtp.port", server.getPort());
    }
    SMTPAuthenticator auth = null;
    // Authentication is switched on only when the server has a user name.
    if (server.getUsername() != null) {
      props.put("mail.smtp.auth", "true");
      auth = new SMTPAuthenticator(server.getUsername(), server.getPassword());
    }
    Session session = Session.getInstance(props, auth);

    String charset = SilConfigurationProvider.getCharset().name();
    MimeMessage mail = new MimeMessage(session);
    // With no sender given, the server's default from-address is used.
    mail.setFrom(new InternetAddress(from != null ? from : server.getDefaultFrom()));
    // The addresses are joined with commas and parsed as one list, so a bad address throws here,
    // before anything is sent.
    mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", recipients)));
    if (ccRecipients != null && ccRecipients.length > 0) {
      mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", ccRecipients)));
    }
    mail.setSubject(subject, charset);

    MimeMultipart multipart = new MimeMultipart();
    MimeBodyPart text = new MimeBodyPart();
    // The same charset serves as the body's encoding, and the flag picks text/html or text/plain.
    text.setText(message, charset, sendHtml ? "html" : "plain");
    multipart.addBodyPart(text);
    if (attachments != null) {
      for (EmailAttachment toAttach : attachments) {
        multipart.addBodyPart(buildAttachmentPart(toAttach));
      }
    }
    mail.setContent(multipart);
    // Sending errors reach the caller as MessagingException.
    Transport.send(mail);
    LOG.debug("Email message sent successfully.");
  }
}
