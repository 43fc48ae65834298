/*
 * Implements a SIL routine that copies an existing Jira issue through IssueUtils.clone, optionally
 * linking the copy with a given link type and placing it under a parent. Each clone is appended to
 * the context's created.issues list, and the routine returns the new issue key, or an empty string
 * when the key is null or the source issue is not found.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clones an existing jira issue.
 */
public class CloneIssueRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(CloneIssueRoutine.class);

    /**
     * One to three string arguments; the later ones are optional and only read when present.
     */
    private static final SILType[][] TYPES = {
            {TypeInst.STRING},  // issue key
            {TypeInst.STRING, TypeInst.STRING}, // issue key, link type
            {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING} // issue key, link type, parent key
   };

    public CloneIssueRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        String issueKey = StringUtils.trim(params.get(0).toStringValue());
        // A null key after trimming returns an empty string, the same result as a failed clone.
        if (issueKey == null) {
            LOG.error("Cannot clone a null issue!");
            return SILValueFactory.string("");
        }

        String issueLinkType = null;
        if (params.size() > 1) {
            issueLinkType = StringUtils.trim(params.get(1).toStringValue());
            // A null link type is only warned about; cloning still goes ahead with a null link
            // type, just as with a null parent below.
            if (issueLinkType == null) {
                LOG.warn("Cannot link the clone with link type = null! (skipped link type)");
            }
        }

        String parentIssueId = null;
        if (params.size() > 2) {
            parentIssueId = StringUtils.trim(params.get(2).toStringValue());
            if (parentIssueId == null) {
                LOG.warn("Cannot link parent issue to clone, parent = null! (skipped parent)");
            }
        }

        MutableIssue clonedIssue = null;
        try {
            clonedIssue = IssueUtils.clone(issueKey, issueLinkType, parentIssueId);
        } catch (IssueNotFoundException e) {
            LOG.error("Could not clone issue, reason follows:", e);
            return SILValueFactory.string("");
        }

        @SuppressWarnings({"unchecked"})
        List<MutableIssue> createdIssues =
                (List<MutableIssue>) ctx.getMetaInformation("created.issues");

        // The list is created on first use and stored in the context, so later clones in the same
        // context append to the same list.
        if (createdIssues == null) {
            createdIssues = new ArrayList<MutableIssue>();
            ctx.setMetaInformation("created.issues", createdIssues);
        }

        createdIssues.add(clonedIssue);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Issue cloned >>%s<<", clonedIssue.getKey()));
        }

        // Success returns the clone's key, which callers can tell apart from the empty-string
        // failure results.
        return SILValueFactory.string(clonedIssue.getKey());
    }

    @Override
    public String getParams() {
        return "(issueKey [, issueLinkType [,parentIssue]] )";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
