// The host's mail queue (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.atlassian.jira.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

/**
 * Sends the queued mails in the background through the default SMTP server, signing in when the server has a
 * user; a mail with a multipart gets its body as the first part, before the sender's parts. Without a server
 * the mails are dropped with an error in the log, as Jira's queue does.
 */
public class HostMailQueue implements MailQueue {

	private static final Log LOG = LogFactory.getLog(HostMailQueue.class);

	private final MailServerManager servers;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	public HostMailQueue(MailServerManager servers) {
		this.servers = servers;
	}

	@Override
	public void addItem(MailQueueItem item) {
		final Email email = ((SingleMailQueueItem) item).getEmail();
		sender.execute(() -> send(email));
	}

	private void send(Email email) {
		final SMTPMailServer smtp = servers.getDefaultSMTPMailServer();
		if (smtp == null) {
			LOG.error("No SMTP server: mail to " + email.getTo() + " dropped");
			return;
		}
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", smtp.getHostname());
			props.put("mail.smtp.port", smtp.getPort());
			Authenticator auth = null;
			if (smtp.getUsername() != null) {
				props.put("mail.smtp.auth", "true");
				auth = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(smtp.getUsername(), smtp.getPassword());
					}
				};
			}
			MimeMessage msg = new MimeMessage(Session.getInstance(props, auth));
			msg.setFrom(new InternetAddress(email.getFrom() != null ? email.getFrom() : smtp.getDefaultFrom()));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
			if (email.getCc() != null) {
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(email.getCc()));
			}
			msg.setSubject(email.getSubject(), email.getEncoding());
			msg.setSentDate(new Date());
			String type = (email.getMimeType() != null ? email.getMimeType() : "text/plain") + "; charset="
					+ (email.getEncoding() != null ? email.getEncoding() : "UTF-8");
			if (email.getMultipart() != null) {
				// the body goes first, then the parts the sender added (attachments)
				MimeBodyPart body = new MimeBodyPart();
				body.setContent(email.getBody(), type);
				email.getMultipart().addBodyPart(body, 0);
				msg.setContent(email.getMultipart());
			} else {
				msg.setContent(email.getBody(), type);
			}
			Transport.send(msg);
		} catch (Exception e) {
			LOG.error("Cannot send mail to " + email.getTo(), e);
		}
	}

	public void shutdown() {
		sender.shutdown();
	}
}
