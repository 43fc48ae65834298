/*
 * Hands mail to Jira's mail queue instead of sending it directly. sendMail joins the recipient
 * arrays, sets the subject, sender, body, encoding, MIME type and attachments on a Jira Email, and
 * adds it to the injected MailQueue as one SingleMailQueueItem. getKey and getName identify this
 * sender.
 */
package com.dorrizo.jira.commons.jira.email;

import com.atlassian.jira.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.email.EmailAttachment;
import com.dorrizo.sil.email.MailSender;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraQueueMailSender extends MailSender {

  private static final Log LOG = LogFactory.getLog(JiraQueueMailSender.class);

  private MailQueue queue;

  /**
   * QueueMailSender
   * 
   * @param queue
   */
  public JiraQueueMailSender(MailQueue queue) {
    super();
    this.queue = queue;
  }

  @Override
  public String getKey() {
    return "jira-mail-queue";
  }

  @Override
  public String getName() {
    return "JIRA Mail Queue";
  }

  @Override
  public void sendMail(String[] recipients, String[] ccRecipients, String subject, String message, String from,
      List<EmailAttachment> attachments, boolean sendHtml) throws MessagingException {
    // With no TO recipients nothing is built or queued, and no exception is thrown; the else
    // branch only logs at debug level.
    if (recipients != null && recipients.length > 0) {
      // The first address seeds the builder so no leading comma appears, e.g. {"a", "b", "c"}
      // gives "a,b,c".
      StringBuilder recs = new StringBuilder(recipients[0]);
      for (int i = 1; i < recipients.length; i++) {
        recs.append(",").append(recipients[i]);
      }
      Email email = new Email(recs.toString());
      // CC is optional and joined the same way; null or empty leaves CC unset.
      if (ccRecipients != null && ccRecipients.length > 0) {
        StringBuilder ccRecs = new StringBuilder(ccRecipients[0]);
        for (int i = 1; i < ccRecipients.length; i++) {
          ccRecs.append(",").append(ccRecipients[i]);
        }
        email.setCc(ccRecs.toString());
      }
      email.setSubject(subject);
      if (from != null) {
        email.setFrom(from);
      }
      MimeMultipart multipart = new MimeMultipart();
      email.setBody(message);
      // The encoding comes from the configured charset, not from the message text.
      email.setEncoding(SilConfigurationProvider.getCharset().name());
      if (sendHtml) {
        email.setMimeType("text/html");
      }
      else {
        email.setMimeType("text/plain");
      }
      if (attachments != null && attachments.size() > 0) {
        for (EmailAttachment toAttach : attachments) {
          ((Multipart) multipart).addBodyPart(buildAttachmentPart(toAttach));
        }
      }
      // The multipart is set even when there are no attachments, in which case it has no body
      // parts.
      email.setMultipart((Multipart) multipart);
      SingleMailQueueItem mailItem = new SingleMailQueueItem(email);
      queue.addItem(mailItem);
      LOG.debug("Email message sent successfully.");
    }
    else {
      String msg = "JIRA Mail Queue requires TO recipients, but got null";
      LOG.debug(msg);
    }
  }
}
