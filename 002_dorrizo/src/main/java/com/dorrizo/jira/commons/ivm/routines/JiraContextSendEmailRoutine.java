/*
 * Extends the generic send-email routine with Jira lookups: a recipient resolves to a user, else
 * to every member of a group, else to the literal text; an eight-argument form also attaches issue
 * files whose names match given patterns; and the recipient and sender template variables use user
 * display names where an address belongs to a user. Each override only supplies data to the
 * inherited routine; none of them sends mail itself.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.dorrizo.common.util.ObjectPair;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.email.EmailAttachment;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.SendEmailRoutine;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of sendEmail routine that is also aware of Jira issues.
 */
public class JiraContextSendEmailRoutine extends SendEmailRoutine {
    
    private static final Log LOG = LogFactory.getLog(JiraContextSendEmailRoutine.class);
    
    /**
     * Eight-parameter signature ending with the issue key and the list of attachment name
     * patterns; getAttachments detects this form purely by comparing the argument count with this
     * array's length.
     */
    static final SILType[] types6 = { TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING_ARR, TypeInst.STRING,
        TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING_ARR };
    
    static {
        // Runs once at class load, adding this signature to the inherited types collection so the
        // extra form is accepted alongside the base signatures.
        types.add(types6);
    }
    
    /**
     * Fixed in the constructor, so one class can back both a plain-text and an HTML routine under
     * different names.
     */
    private boolean isHtml = false;
    
    public JiraContextSendEmailRoutine(String name, boolean isHtml) {
        super(name);
        this.isHtml = isHtml;
    }

    /**
     * Tries a user, then a group, then the raw text, so a name that is both a user and a group
     * yields only the user. The locale is the user's language and country only when
     * useReceiverLang is true, else null; a group of three users gives three pairs.
     */
    @Override
    protected ArrayList<ObjectPair<String, Locale>> getEmailsForParticipant(
            String participant, boolean useReceiverLang) {
        
        ArrayList<ObjectPair<String, Locale>> emails = new ArrayList<ObjectPair<String,Locale>>();
        ApplicationUser user = UserHelper.toUserObject(participant);
        if (user != null) {
            if (useReceiverLang) {
                emails.add(new ObjectPair<String, Locale>(user.getEmailAddress(), 
                        UserHelper.getUserLanguageCountryLocale(user)));
            } else {
                emails.add(new ObjectPair<String, Locale>(user.getEmailAddress(), null));
            }
            return emails;
        }
        
        Group group = GroupHelper.getGroup(participant);
        if (group != null) {
            for (ApplicationUser usr : GroupHelper.getAllUsersInGroup(group)) {
                if (useReceiverLang) {
                    emails.add(new ObjectPair<String, Locale>(usr.getEmailAddress(), 
                            UserHelper.getUserLanguageCountryLocale(usr)));
                } else {
                    emails.add(new ObjectPair<String, Locale>(usr.getEmailAddress(), null));
                }
            }
            return emails;
        }
        
        // A non-blank leftover is kept untrimmed even if it fails the address check, which only
        // warns; a value that trims to null leaves the list empty.
        if (StringUtils.trim(participant) != null) {
            emails.add(new ObjectPair<String, Locale>(participant, null));
            if (!isEmail(participant)) {
                LOG.warn(String.format("Could not detect >>%s<< as a valid mail, adding anyway", participant));
            }
        } else {
            LOG.warn("Ignoring empty recipient.");
        }
        
        return emails;
    }

    /**
     * Only for the eight-argument form, adds files of the issue named in argument 6 that match the
     * patterns in argument 7; other argument counts return the base result unchanged, possibly
     * null.
     */
    @Override
    protected List<EmailAttachment> getAttachments(List<SILValue> params) {
        List<EmailAttachment> ret = super.getAttachments(params);
        if (params.size() != types6.length) {
            return ret;
        }
        
        // The base may return null, so a fresh list is created before issue files are added.
        if (ret == null) {
            ret = new ArrayList<EmailAttachment>();
        }
        
        String issueKey = params.get(6).toStringValue();
        List<String> attachments = params.get(7).toStringArray();
        
        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        if (issue != null) {
            List<EmailAttachment> regexAttachmentsList = getRegexAttachmentsList(attachments, issue);
            if (regexAttachmentsList != null) {
                ret.addAll(regexAttachmentsList);
            }
        } else {
            LOG.warn(String.format("Invalid issue key >>%s<<. Will not send attachments from issue.", issueKey));
        }
        
        return ret;
    }
    
    /**
     * Returns null without an issue or patterns; otherwise each attachment whose whole file name
     * matches a non-blank pattern, so .*\.pdf takes report.pdf but not report.pdf.bak.
     */
    private List<EmailAttachment> getRegexAttachmentsList(Collection<String> attachmentRegex,
            MutableIssue issue) {
        
        if ((issue == null) || (attachmentRegex == null || attachmentRegex.size() == 0)) {   
            return null;
        }
        
        List<EmailAttachment> ret = new ArrayList<EmailAttachment>();
        
        List<String> regexList = new ArrayList<String>(); 
        for (String attachmentRegexValue : attachmentRegex) {
            if (StringUtils.trim(attachmentRegexValue) != null) {
                regexList.add(attachmentRegexValue);
            }
        }
        
        List<Attachment> realAttachments = ComponentAccessor.getAttachmentManager()
                        .getAttachments(issue);        
        for (Attachment attachment : realAttachments) {
            if (attachment == null) {
                continue;
            }
            
            for (String regex : regexList) {
                if (attachment.getFilename().matches(regex)) {
                    final File attFile = AttachmentUtils.getAttachmentFile(issue, attachment);
                    if (attFile ==  null) {
                        LOG.warn(String.format("Ignoring null attachment file for attachment with id >>%s<<", attachment.getId()));
                        // Moves on to the next pattern, not the next attachment.
                        continue;
                    }
                    ret.add(new EmailAttachment(attachment.getFilename(), attFile, attachment.getMimetype()));
                    // An attachment matching several patterns is added only once.
                    break;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Fills recipient with display names or raw addresses in recipient order, and sender likewise
     * from the from value.
     */
    @Override
    protected Map<String, Object> getAdditionalVariables(List<String> recipients,
            String from) {
        Map<String, Object> vars = super.getAdditionalVariables(recipients, from);
        
        StringBuilder sb = new StringBuilder();
        for (String email : recipients) {
            ApplicationUser u = UserHelper.getUserByEmail(email);
            if (u != null) {
                sb.append(u.getDisplayName());
            } else {
                sb.append(email);
            }
            sb.append(", ");
        }
        // Removes the trailing comma and space; recipients a@x of user Ann and unknown b@y give
        // Ann, b@y, and no recipients give an empty string.
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        vars.put("recipient", sb.toString());
        
        ApplicationUser u = UserHelper.getUserByEmail(from);
        if (u != null) {
            vars.put("sender", u.getDisplayName());
        } else {            
            vars.put("sender", from);
        }
        return vars;
    }

    @Override
    protected boolean isHtml() {
        return isHtml;
    }
}
