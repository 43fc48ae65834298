package com.dorrizo.sil.email;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.common.util.text.TextTemplate;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.MessagingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple class used to send mails. It contains methods to send
 * mails based upon templates or to send mails directly.
 */
public class EmailTemplateSender
{

    /**
     * Send a mail based upon a template. 
     */
    public synchronized static void sendMailWithTemplate( String[] recipients,
            String[] ccRecipients, String from, Locale locale, TimeZone tz, File directory, String templateName, Map<String, Object> vars ) throws MessagingException, IOException
    {
        // Same as the full overload, with no attachments.
        sendMailWithTemplate( recipients, ccRecipients, from, locale, tz, directory,
                templateName, vars, null );

    }

    /**
     * Send a mail based upon a template. 
     */
    public synchronized static void sendMailWithTemplate( String[] recipients,
            String[] ccRecipients, String from, Locale locale, TimeZone tz, File directory, String templateName, Map<String, Object> vars,
            List<EmailAttachment> attachments ) throws MessagingException, IOException
    {
        TextTemplate templ = null;
        try
        {
            // Without a directory the configured templates directory is used, and it is created if
            // absent. Templates still have to be added by hand.
            if( directory == null )
            {
                directory = SilConfigurationProvider.getMailTemplatesDirectory();
                if( directory == null )
                {
                    throw new IOException( "No mail templates directory is configured and none was given." );
                }
                if( !directory.exists() )
                {
                    directory.mkdirs();
                    LOG.warn( String.format( "We created the default template directory >>%s<< Please add your mail templates.", directory.getAbsolutePath() ) );
                }
            }
            // Templates are read with the configured SIL charset, the same as EmailTemplate.
            templ = TextTemplate.getInstance( directory, locale, tz, "yyyy-MM-dd", "$", "$", new File( System.getProperty( "java.io.tmpdir" ) ), SilConfigurationProvider.getCharset() );

            String body = templ.getStringText( templateName, vars );
            // The subject is a second template named templateName plus "Subject", for example
            // "welcome" and "welcomeSubject", rendered with the same variables.
            String subject = templ.getStringText( templateName + "Subject", vars );
            sendMail( recipients, ccRecipients, subject, body, from, attachments );

        }
        finally
        {
            // Cleanup runs even when rendering or sending throws. templ stays null if getInstance
            // itself failed.
            if( templ != null )
            {
                templ.cleanup();
            }
        }
    }

    /**
     * Send a mail to the given recipients.
     * @param recipientsR an array of recipients where the strings are in the form "Name &lt;email&gt;"
     * or an array of plain email addresses.
     * @param ccRecipientsR the cc recipients or null if there is none
     * @param subject the subject
     * @param message the message text, i.e. the body
     * @param from the from description, i.e. in the form "Name &lt;email&gt;"
     * @throws MessagingException if some error happens
     */
    public synchronized static void sendMail( String[] recipientsR,
            String[] ccRecipientsR, String subject, String message, String from ) throws MessagingException
    {

        // Sends plain text with no attachments.
        sendMail( recipientsR, ccRecipientsR, subject, message, from, null );
    }

    /**
     * Send a mail to the given recipients.
     * @param recipientsR an array of recipients where the strings are in the form "Name &lt;email&gt;"
     * or an array of plain email addresses.
     * @param ccRecipientsR the cc recipients or null if there is none
     * @param subject the subject
     * @param message the message text, i.e. the body
     * @param from the from description, i.e. in the form "Name &lt;email&gt;"
     * @param attachments the attachments or null if there are none
     * @throws MessagingException if some error happens
     */
    public synchronized static void sendMail( String[] recipientsR,
            String[] ccRecipientsR, String subject, String message, String from, List<EmailAttachment> attachments ) throws MessagingException
    {
        sendMail(recipientsR, ccRecipientsR, subject, message, from, attachments, false);
    }
    
    /**
     * All send methods are static synchronized on this class, so only one mail is rendered and
     * sent at a time, including the sender's network call.
     */
    public synchronized static void sendMail( String[] recipientsR,
            String[] ccRecipientsR, String subject, String message, String from, List<EmailAttachment> attachments, boolean sendHtml ) throws MessagingException
    {

        // Null and blank entries are dropped, and an array with nothing left becomes null.
        String[] recipients = compactAddresses( recipientsR );
        String[] ccRecipients = compactAddresses( ccRecipientsR );

        MailSender ms = SilConfigurationProvider.getMailSender();
        // With no sender configured the mail is dropped with only a debug log, not an exception.
        if( ms == null )
        {
            LOG.debug( "No available mail sender." );
            return;
        }
        if ( LOG.isDebugEnabled() )
        {
            LOG.debug( String.format( "Sending mail via %s", ms.getName() ) );
        }
        ms.sendMail( recipients, ccRecipients, subject, message, from, attachments, sendHtml );        
    }

    /**
     * This method removes every element from the given array which is null. If create a
     * new array without empty spaces and return this if necessary.
     * @param arr the input array
     * @return the new array or null
     */
    private static String[] compactAddresses( String[] arr )
    {
        // A null array stays null.
        if( arr == null )
        {
            return null;
        }
        List<String> ret = new ArrayList<String>();
        for( String s : arr )
        {
            // A null or blank entry trims to null and is skipped; kept addresses are stored
            // trimmed.
            String st = StringUtils.trim( s );
            if( st == null )
            {
                continue;
            }
            ret.add( st );
        }
        // An empty result is returned as null, not as an empty array. For example, {" ", null}
        // gives null.
        return ret.size() == 0 ? null : ret.toArray( new String[ret.size()] );
    }

    /**
     * MIME type that MailSender.buildAttachmentPart uses when an attachment gives none.
     */
    public static final String DEFAULT_ATTACHMENT_MIME = "application/octet-stream";

    private static final Log LOG = LogFactory.getLog( EmailTemplateSender.class );

}
