package com.dorrizo.sil.email;

import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Mail sender service. A registry of mail senders is provided that allows
 * selection of named mail senders.
 */
public abstract class MailSender
{

    /**
     * Creates the unique key. See MailSenderRegistry for typical values.
     * @return a simple key, never null
     */
    public abstract String getKey();

    /**
     * Creates a human readable name.
     * @return a human readable name of this mail sender
     */
    public abstract String getName();

    /**
     * Sends a mail.
     * @param recipients the recipients, i.e. each element may be a email address or of the form "Name &lt;addr@example.com&gt;"
     * @param ccRecipients the CC recipients, i.e. each element may be a email address or of the form "Name &lt;addr@example.com&gt;"
     * @param subject the mail subject
     * @param message the mail message body
     * @param from the mail senders e-mail, i.e. per default the mail will be from this value in the "from" header. However one stored
     * email may be sent on behalf of other senders, this is done by encoding the senders email addresse(s) in 
     * some header of the message source. In this case the "from" address will be overridden when the message is sent. 
     * @param attachments a list of file attachments of type #EmailAttachment. Each attachment must be a file. If null is
     * given then no attachments are available.
     * @param sendHtml true if messages shall be send in html format
     * @throws MessagingException if some error has occured
     */
    public abstract void sendMail( String[] recipients, String[] ccRecipients, String subject, String message, String from, List<EmailAttachment> attachments, boolean sendHtml ) throws MessagingException;

    /**
     * Builds the attachmentPart part for the files being sent.
     * @param attachmentRecord The file being sent.
     * @return A MimeBodyPart representing the last mail part to be appended to the mimeMultipart  
     * being prepared to send the mail containing the attachmentPart.
     */
    protected MimeBodyPart buildAttachmentPart( final EmailAttachment attachmentRecord ) throws MessagingException
    {
        MimeBodyPart attachmentPart = new MimeBodyPart();

        // Falls back to application/octet-stream when the attachment gives no MIME type.
        String mimeType = attachmentRecord.getMimeType() != null ? attachmentRecord.getMimeType() : EmailTemplateSender.DEFAULT_ATTACHMENT_MIME;
        // getContentType is overridden so the part carries the chosen type rather than the one
        // FileDataSource derives from the file name.
        FileDataSource fileDataSource = new FileDataSource( attachmentRecord.getFile() )
        {
            @Override
            public String getContentType()
            {
                // mimeType is never reassigned, which lets the anonymous class capture it.
                return mimeType;
            }
        };

        // The file content is read when the message is written, not here, so the file must still
        // exist at send time.
        attachmentPart.setDataHandler( new DataHandler( fileDataSource ) );
        // The recipient sees the attachment's name, not the file's name on disk.
        attachmentPart.setFileName( attachmentRecord.getName() );

        return attachmentPart;
    }
}
