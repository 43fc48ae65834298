/*
 * Implements a script routine that sends one or more emails and reports success as a boolean
 * value. executeRoutine delegates to executeRoutineEx and turns any thrown error into false.
 * executeRoutineEx reads the arguments by their count, resolves the sender and expands every To
 * and Cc entry into address/locale pairs through getEmailsForParticipant. When the configured mail
 * language is the receiver's and no language argument is given, recipients with a locale may each
 * get a separate message. Subject and body name a template file in the mail templates directory
 * when one exists and are otherwise sent as literal text, and getTemplateTextAndSendEmail renders
 * them before sendEmail hands the message to EmailTemplateSender.
 */
package com.dorrizo.sil.lang.routines;

import com.google.common.collect.Lists;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.ObjectPair;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.common.util.text.TextTemplate;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.email.EmailAttachment;
import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.EmailTemplate;
import com.dorrizo.sil.email.EmailTemplateSender;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends an email using the EmailTemplateSender facility.
 * Signatures:
 *  bool sendEmail(string[] to, string subject, string body);
 *  bool sendEmail(string from, string[] to, string subject, string body);
 *  bool sendEmail(string from, string[] to, string[] cc, string subject, string body);
 *  bool sendEmail(string from, string[] to, string[] cc, string subject, string body, string language);
 *  bool sendEmail(string from, string[] to, string[] cc, string subject, string body, string language, string[] attach);
 *  bool sendEmail(string[] to, string[] cc, string subject, string body);
 *
 * The body and the subject can be templates in the mail configuration folder.
 *
 */
public class SendEmailRoutine extends AbstractRoutine<MutableBoolean> {

    private static final Log LOG = LogFactory.getLog(SendEmailRoutine.class);

    /**
     * Each array is one accepted argument signature. executeRoutineEx tells them apart by
     * parameter count alone, except for the two four-argument forms (types1 and types2), which it
     * separates by whether the first argument is a string array.
     */
    private static final SILType[] types0 = {TypeInst.STRING_ARR, TypeInst.STRING, TypeInst.STRING};
    private static final SILType[] types1 = {TypeInst.STRING_ARR, TypeInst.STRING_ARR, TypeInst.STRING, TypeInst.STRING};
    private static final SILType[] types2 = {TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING, TypeInst.STRING};;
    private static final SILType[] types3 = {TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING_ARR, TypeInst.STRING, TypeInst.STRING};
    private static final SILType[] types4 = {TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING_ARR, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};
    private static final SILType[] types5 = {TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING_ARR, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING_ARR};
    private static final SILType[] types6 = {TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING_ARR, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING_ARR};

    /**
     * Kept in this order and exposed as protected so a subclass can pass the same signatures, or
     * its own, to the two-argument constructor.
     */
    protected static final List<SILType[]> types = Lists.newArrayList(types0, types1, types2,types3,types4,types5,types6);

    public SendEmailRoutine(String name) {
        // The list is copied into the two-dimensional array form that the superclass constructor
        // takes.
        this(name, types.toArray(new SILType[0][0]));
    }

    public SendEmailRoutine(String name, SILType[][] types) {
        super(name, types, false);
    }

    /**
     * Main method for this class. It checks for exceptions and logs them.
     */
    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
        // Catching Throwable means any failure, including the SILException raised while rendering
        // a template, is logged and reported to the script as false rather than aborting it.
        try {
            return executeRoutineEx(ctx, params);
        } catch (Throwable t) {
            String msg = "Could not send mail [ex].";
            LOG.error(msg, t);
            return SILValueFactory.bool(false);
        }
    }

    /**
     * returns a List of all the emails for the given participant.
     * @param to Normally an email but can be anything.
     * @param useReceiverLang If an ObjectPair is returned and it has a Locale inside, email will be sent using that Locale. See the TextTemplate to see what to do with a Locale.
     */
    protected List<ObjectPair<String, Locale>> getEmailsForParticipant(String to, boolean useReceiverLang) {
        // The base implementation yields at most one pair: the recipient text as given, untrimmed,
        // paired with the JVM default locale. The useReceiverLang flag is not read here.
        List<ObjectPair<String, Locale>> emails = new ArrayList<>();
        // A recipient whose trimmed value is null is dropped with a warning, so an empty list can
        // come back.
        if(StringUtils.trim(to)!=null){
            emails.add(new ObjectPair<>(to, Locale.getDefault()));
            // Text that fails the isEmail check is still kept, so an address that isEmail rejects
            // still reaches the mail sender.
            if (!isEmail(to)) {
                LOG.warn(String.format("Could not detect >>%s<< as a valid mail, adding anyway", to));
            }
        }else{
            LOG.warn("Ignoring empty recipient.");
        }
        return emails;
    }

    protected List<EmailAttachment> getAttachments(List<SILValue> params) {
        // Only the seven-argument signature carries attachments, at index 6. Every other form
        // yields null, meaning the email is sent without attachments.
        if(params.size()==7){
            Collection<String> attachments = params.get(6).toStringArray();
            return getWildcardAttachmentsList(attachments);
        }else{
            return null;
        }
    }
    
    protected List<EmailAttachment> getWildcardAttachmentsList(Collection<String> attachments){
        
        // Null and empty collections both map to null, not to an empty list.
        if(attachments==null || attachments.size()==0){
            return null;
        }else{
            
            List<String> attFilters = new ArrayList<>();
            List<EmailAttachment> realAttachments = new ArrayList<>();

            // Null entries are skipped. Each remaining entry is a path whose last segment may be a
            // wildcard pattern expanded by gatherAttachmentsFromFilter.
            for(String s:attachments){
                if(s!=null){
                    attFilters.add(s);
                }
            }
            
            for(String filterString:attFilters){
                gatherAttachmentsFromFilter(filterString, realAttachments);
            }

            return realAttachments;
        }
    }
    
    /**
     * Supplies the variables that subject and body templates can use: "recipient" is the
     * comma-separated To list and "sender" is the resolved from address.
     */
    protected Map<String, Object> getAdditionalVariables(List<String> recipients, String from){
        
        HashMap<String, Object> vars = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for(String email:recipients){
            sb.append(email);
            sb.append(", ");
        }
        if(sb.length()!=0){
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        vars.put("recipient", sb.toString());
        vars.put("sender", from);
        return vars;
    }
    
    private SILValue<MutableBoolean> executeRoutineEx(SILContext context, List<SILValue> params) {

        Collection<String> to;
        Collection<String> cc = null;
        String from = null;
        String language = null;
        String subject;
        String body;

        // Argument positions depend on the count. With three arguments the sender is omitted; with
        // five, the sender, To, Cc, subject and body come in that order.
        switch (params.size()) {
            case 3:
                to = params.get(0).toStringArray();
                subject = params.get(1).toStringValue();
                body = params.get(2).toStringValue();
                break;
            case 4:
                SILValue firstValue = params.get(0);
                // The first argument's type is what separates (to, cc, subject, body) from (from,
                // to, subject, body).
                if (firstValue.getType() == TypeInst.STRING_ARR) {
                    to = firstValue.toStringArray();
                    cc = params.get(1).toStringArray();
                    subject = params.get(2).toStringValue();
                    body = params.get(3).toStringValue();
                } else {
                    // A sender that trims to null leaves from null, so the configured default
                    // sender is used further down.
                    from = StringUtils.trim(firstValue.toStringValue());
                    to = params.get(1).toStringArray();
                    subject = params.get(2).toStringValue();
                    body = params.get(3).toStringValue();
                }
                break;
            case 5:
                from = StringUtils.trim(params.get(0).toStringValue());
                to = params.get(1).toStringArray();
                cc = params.get(2).toStringArray();
                subject = params.get(3).toStringValue();
                body = params.get(4).toStringValue();
                break;
            // Covers every count above five. The language is read from index 5, and any
            // attachments are read separately by getAttachments.
            default:
                from = StringUtils.trim(params.get(0).toStringValue());
                to = params.get(1).toStringArray();
                cc = params.get(2).toStringArray();
                subject = params.get(3).toStringValue();
                body = params.get(4).toStringValue();
                language = params.get(5).toStringValue();
                break;
        }
        // Without a To list nothing is sent. The Cc list, by contrast, may be null and is handled
        // by getEmails as empty.
        if (to == null || to.size() == 0) {
            String msg = "to parameter is mandatory!";
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }
        // With no explicit sender, the configured default is used; if that is also blank, the
        // routine fails before any recipient processing.
        if (from == null) {
            from = SilConfigurationProvider.getDefaultEmailFrom();
            if (StringUtils.trim(from) == null) {
                LOG.error("Please configure a mail server. We need it to send emails. I think.");
                return SILValueFactory.bool(false);
            }
        } else {
            // The explicit sender passes through the same participant lookup as recipients, so an
            // override can map a name to an address. No result keeps the text as given, and
            // several results keep only the first.
            List<ObjectPair<String, Locale>> emails = getEmailsForParticipant(from, false);
            if (emails.size() == 0) {
                LOG.warn(String.format("Could not translate 'from' field: %s. Using as is.", from));
            } else if (emails.size() > 1) {
                LOG.warn(String.format("Too many emails for 'from' field: %s = %s. Using the firs one.", from, emails));
                from = emails.get(0).getObject();
            } else {
                from = emails.get(0).getObject();
            }
        }

        //sets if the email will be understood as language of receiver
        boolean useReceiverLang = StringUtils.trim(language)==null && useReceiverLanguage();
        
        //gets all emails from TO collection
        List<ObjectPair<String, Locale>> recipients = getEmails(to, useReceiverLang);
        // This is checked after expansion, since entries that trim to null are dropped and a
        // non-empty To argument can still yield no recipient.
        if (recipients.size() == 0) {
            String msg = "Could not detect any valid recipient.";
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }
        
        //gets all emails from CC collection
        List<ObjectPair<String, Locale>> ccRecipients = getEmails(cc, useReceiverLang);
        
        Set<Locale> recipientsLocale = new HashSet<>();
        List<ObjectPair<String, Locale>> lonelyRecipients = new ArrayList<>();

        // Gathers the distinct locales of the To and Cc pairs; a null locale also counts as one
        // set member. With this class's getEmailsForParticipant every pair carries the default
        // locale, so the set then holds exactly one entry.
        if (useReceiverLang) {
            //if useReceiverLang is set populates a set of locales. If only one is present when safer to use the receivers lang. If two or more are present it is safer to send the email to each one separately and to use each of their langs.
            for (ObjectPair<String, Locale> r : recipients) {
                recipientsLocale.add(r.getPair());
            }
            for (ObjectPair<String, Locale> ccr : ccRecipients) {
                recipientsLocale.add(ccr.getPair());
            }
        }

        List<EmailAttachment> processedAttachments;

        if (useReceiverLang && recipientsLocale.size() > 0) {

            // With a single locale, everyone shares one message in that language. For example,
            // Locale("de", "CH") gives "de_CH", and a locale with no country gives "de_", which
            // getText splits into language "de" and an empty country.
            if (recipientsLocale.size() == 1) {
                //if only one locale, send email considering this locale.
                
                if (recipientsLocale.iterator().hasNext()) {
                    Locale l = recipientsLocale.iterator().next();
                    if (l != null) {
                        language = l.getLanguage() + "_" + l.getCountry();
                    }
                }

            } else {
                //for each receiver with a locale, send email considering this individual locale
                moveToLonelyRecipients(recipients, lonelyRecipients);
                moveToLonelyRecipients(ccRecipients, lonelyRecipients);
                
                // The shared message is sent only when the To list is non-empty, so any remaining
                // Cc pairs are promoted to To; otherwise they would receive nothing.
                if(recipients.size()==0 && ccRecipients.size()>0){
                    //move ccRecipients to recipients field to properly execute once at the end of this method
                    recipients.addAll(ccRecipients);
                    ccRecipients.clear();
                }
                
            }
        }

        //gather wildcard attachments list
        processedAttachments = getAttachments(params);

        //prepare email to send
        File mailConfigDir = SilConfigurationProvider.getMailTemplatesDirectory();

        // The To list can be empty here when every recipient was moved out for an individual
        // message.
        if (recipients.size() > 0) {
            //only sends if values are set, maybe we have left all receivers to be sent separately considering their locale.

            List<String> recipientsStr = new ArrayList<>();
            
            for (ObjectPair<String, Locale> r : recipients) {
                recipientsStr.add(r.getObject());
            }

            List<String> ccRecipientsStr = new ArrayList<>();
            
            for (ObjectPair<String, Locale> r : ccRecipients) {
                ccRecipientsStr.add(r.getObject());
            }
            
            // The first failed send returns false at once, so later individual messages are not
            // attempted.
            if (!getTemplateTextAndSendEmail(context, recipientsStr, ccRecipientsStr, from, subject, body, language, mailConfigDir, processedAttachments)) {
                return SILValueFactory.bool(false);
            }
        }

        // Each individual message has one To address, no Cc and a language built from that
        // recipient's own locale.
        if (useReceiverLang && lonelyRecipients.size() > 0) {
            
            for (ObjectPair<String, Locale> lonelyReceip : lonelyRecipients) {
                
                List<String> lonelyReceipInList = new ArrayList<>();
                lonelyReceipInList.add(lonelyReceip.getObject());
                
                Locale l = lonelyReceip.getPair();
                String langReceip = l != null ? l.getLanguage() + "_" + l.getCountry() : null;
                
                if (!getTemplateTextAndSendEmail(context, lonelyReceipInList, new ArrayList<String>(), from, subject, body, langReceip, mailConfigDir, processedAttachments)) {
                    return SILValueFactory.bool(false);
                }
                
            }
        }


        return SILValueFactory.bool(true);
    }

    private void gatherAttachmentsFromFilter(String filterString, List<EmailAttachment> realAttachments) {
        File f = new File(filterString);
        if (f.getParentFile() == null) {
            LOG.warn(String.format("Invalid wildcard filter >>%s<< will be ignored.", filterString));
            return;
        }
        File[] files = f.getParentFile().listFiles((java.io.FileFilter) new WildcardFileFilter(f.getName()));
        // listFiles returns null when the directory cannot be read or does not exist, and that
        // case is treated the same as no match.
        if (files == null || files.length == 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("No files matched by >>%s<<", filterString));
            }
            return;
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Files accepted by >>%s<<: %s", filterString, Arrays.toString(files)));
        }
        for(File toAttach:files){
            try {
                // Each match is attached under its file name. The MIME type comes from
                // Files.probeContentType, which may itself return null, and null is also used when
                // probing throws.
                realAttachments.add(new EmailAttachment(toAttach.getName(), toAttach, Files.probeContentType(toAttach.toPath())));
            } catch (IOException ex) {
                LOG.debug(String.format("Could not detect MIME type for >>%s<<. Will use null.", toAttach));
                realAttachments.add(new EmailAttachment(toAttach.getName(), toAttach, null));
            }
        }
    }

    private void moveToLonelyRecipients(List<ObjectPair<String, Locale>> recipients, List<ObjectPair<String, Locale>> lonelyRecipients) {
        // The loop walks a copy because removing elements from the list during its own for-each
        // would throw ConcurrentModificationException.
        List<ObjectPair<String, Locale>> temp = new ArrayList<>();
        temp.addAll(recipients);

        for (ObjectPair<String, Locale> receip : temp) {
            // Only pairs with a known locale are moved, in their original order, and each is
            // removed from the source list by equality.
            if (receip.getPair() != null) {
                lonelyRecipients.add(receip);
                recipients.remove(receip);
            }
        }
    }

    /**
     * Variables are built per call, so every individual message gets a "recipient" value listing
     * only its own address.
     */
    private boolean getTemplateTextAndSendEmail(SILContext context, List<String> recipients, List<String> ccRecipients, String from, String subject, String body, String language, File mailConfigDir, List<EmailAttachment> processedAttachments) {
        String finalBody;
        
        Map<String, Object> vars = getAdditionalVariables(recipients, from);
        
        // A blank body or subject is sent as an empty string and never looked up as a template.
        if (body != null && StringUtils.trim(body) != null) {
            finalBody = getTemplateText(context, body, language, mailConfigDir, vars);
        } else {
            finalBody = "";
        }
        String finalSubject;
        if (subject != null && StringUtils.trim(subject) != null) {
            finalSubject = getTemplateText(context, subject, language, mailConfigDir, vars);
        } else {
            finalSubject = "";
        }

        return sendEmail(recipients, ccRecipients, from, finalSubject, finalBody, processedAttachments);
    }

    /**
     * Recipient de-duplication is on by default for both the To and Cc lists.
     */
    protected boolean sendEmail(List<String> recipients, List<String> ccRecipients, String from, String finalSubject, String finalBody, List<EmailAttachment> attachments) {
        return sendEmail(recipients, ccRecipients, from, finalSubject, finalBody, true, attachments);
    }

    /**
     * Convenience form that sends without attachments.
     */
    protected boolean sendEmail(List<String> recipients, List<String> ccRecipients, String from, String finalSubject, String finalBody) {
        return sendEmail(recipients, ccRecipients, from, finalSubject, finalBody, null);
    }

    protected boolean sendEmail(List<String> recipients, List<String> ccRecipients, String from, String finalSubject, String finalBody, boolean uniqueRecipients, List<EmailAttachment> attachments) {
    
        // retainUnique changes the caller's lists in place, trimming entries and losing their
        // order.
        if (uniqueRecipients) {
            //leaves only unique receivers ignoring whitespaces
            retainUnique(recipients);
            retainUnique(ccRecipients);
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("\nto: %s \nfrom: %s \ncc: %s \nsubject: %s \nbody: %s\nattachments: %s",
                    recipients, from, ccRecipients, finalSubject, finalBody, attachments));
        }
        try {
            // Only MessagingException is turned into false here. Any other exception from the
            // sender propagates to executeRoutine, which also returns false.
            EmailTemplateSender.sendMail(recipients.toArray(new String[recipients.size()]),
                    ccRecipients.toArray(new String[ccRecipients.size()]),
                    finalSubject, finalBody, from, attachments, isHtml());
        } catch (MessagingException e) {
            String msg = "Could not send mail [native].";
            LOG.error(msg, e);
            return false;
        }

        return true;
    }

    /**
     * Passed to EmailTemplateSender as the HTML flag; this class sends plain text and
     * SendHtmlEmailRoutine overrides it.
     */
    protected boolean isHtml(){
        return false;
    }
    
    private void retainUnique(List<String> recipients) {
        Set<String> uniqueRecipients = new HashSet<>();
        for (String s : recipients) {
            String trimmed = StringUtils.trim(s);
            if (trimmed != null) {
                uniqueRecipients.add(trimmed);
            }
        }
        recipients.clear();
        recipients.addAll(uniqueRecipients);
        
    }

    /**
     * The text is tried as a file name inside the mail templates directory. An existing file is
     * rendered with the variables, and any other text is returned unchanged.
     */
    private String getTemplateText(SILContext context, String text, String language, File mailConfigDir, Map<String, Object> vars) {

        File templateFile = getTemplateFile(mailConfigDir, text);
        return templateFile != null ? getText(context, templateFile, mailConfigDir, vars, language) : text;

    }

    private File getTemplateFile(File mailConfigDir, String text) {
        // The check is only for existence; when mailConfigDir is null, File resolves the text as a
        // path on its own.
        File f = new File(mailConfigDir, text);

        if (f.exists()) {
            return f;
        } else {
            return null;
        }

    }

    private String getText(SILContext context, File template, File mailDir, Map<String, Object> vars, String language) {
        LOG.debug("Getting text");
        
        Locale textLocale;

        // A null language falls back to the JVM default locale.
        if (language == null) {
            textLocale = Locale.getDefault();
        } else {
            try {
                // Splits at the first underscore. "pt_BR" becomes Locale("pt", "BR"), while "de"
                // with no underscore becomes Locale("de", "de"), reusing the language as the
                // country.
                String[] parts = language.split("_", 2);
                textLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language, language);
            } catch (Exception e) {
                String msg = String.format("Unknown language >>%s<<", language);
                LOG.error(msg);
                throw new SILException(msg, e);
            }
        }
        // The template engine is rooted at the mail directory and looks the file up by its name.
        // The cleanup call in finally runs whether rendering succeeds or throws.
        TextTemplate ttemplate = new EmailTemplate(mailDir, context, textLocale);
        try {
            return ttemplate.getStringText(template.getName(), vars);
        } catch (Exception e1) {
            String msg = "Unexpected error while parsing the template.";
            LOG.error(msg);
            // The SILException propagates out of executeRoutineEx and is turned into a false
            // result by executeRoutine.
            throw new SILException(msg, e1);
        } finally {
            ttemplate.cleanup();
        }

    }

    /**
     * Expands each entry and drops duplicate pairs through a HashSet, so the result's order is
     * unspecified. A null collection gives an empty list.
     */
    private List<ObjectPair<String, Locale>> getEmails(Collection<String> to, boolean useReceiverLang) {
        List<ObjectPair<String, Locale>> recipients = new ArrayList<>();
        Set<ObjectPair<String, Locale>> uniqueRecipients = new HashSet<>();
        
        if (to != null) {
            for (String recipient : to) {
                //delete duplicates and get emails from names
                uniqueRecipients.addAll(getEmailsForParticipant(recipient, useReceiverLang));
            }
        }
        
        recipients.addAll(uniqueRecipients);

        return recipients;
    }

    protected boolean isEmail(String recipient) {
        final int atIndex = recipient.indexOf('@');
        return atIndex != -1 && atIndex < recipient.lastIndexOf('.');
    }

    private boolean useReceiverLanguage() {
        EmailLanguage lang = SilConfigurationProvider.getMailLanguage();
        // True only when the configured mail language is RECEIVER_LANG; a null setting counts as
        // false.
        return lang!=null && lang.equals(EmailLanguage.RECEIVER_LANG);
    }

    @Override
    public String getParams() {
        return "([from], to, [cc], subject_or_template, body_or_template, [language])";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        // Matches the SILValueFactory.bool values that every path of executeRoutine returns.
        return TypeInst.BOOLEAN;
    }
    
}
