/*
 * Implements a script routine that returns the absolute file-system paths of an issue's
 * attachments whose file name matches a given name. An unknown issue key raises a SILException
 * rather than returning an empty result. An issue without attachments yields an empty array.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.AttachmentUtils;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAttachmentPathRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

    private static final Log LOG = LogFactory.getLog(GetAttachmentPathRoutine.class);

    private static final SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

    public GetAttachmentPathRoutine(final String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(final SILContext context, final List<SILValue> params) {
        // Neither the key nor the attachment name is trimmed, so spaces count toward matching.
        final String issueKey = params.get(0).toStringValue();
        final String attName = params.get(1).toStringValue();

        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        // A missing issue aborts the script call with an exception instead of returning an empty
        // array as the no-attachment case does.
        if (issue == null) {
            final String msg = String.format("No issue found with the key %s", issueKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        Collection<Attachment> attachments = issue.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            List<String> attPaths = new ArrayList<String>();

            for (Attachment at : attachments) {
                // Matching is exact and case-sensitive via equals, so "Report.pdf" does not match
                // "report.pdf". Several attachments sharing the name each add a path, and no match
                // yields an empty array.
                if (at.getFilename() != null && at.getFilename().equals(attName)) {
                    // AttachmentUtils resolves the attachment's stored file on disk, and its
                    // absolute path is what the script receives.
                    attPaths.add(AttachmentUtils.getAttachmentFile(at).getAbsolutePath());
                }
            }

            return SILValueFactory.stringArray(attPaths);

        }

        final String msg = String.format("No attachments found for issue %s", issueKey);
        LOG.debug(msg);
        return SILValueFactory.stringArray();
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

    @Override
    public String getParams() {
        return "(issue key, attachment name)";
    }

}
