/*
 * Returns the keys of issues linked to a given issue as a SIL string array, optionally narrowed to
 * one link type and one direction. The key is trimmed and resolved, then the issue's link
 * collection is read. With only a key, every linked issue is taken. With a link type name, inward
 * and/or outward issues of that type are gathered according to the direction number. Invalid input
 * and an issue with no matching links both yield the empty array created at the start.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.LinkCollection;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GetLinkedIssues to return an array of linked issues
 * 
 */
public class GetLinkedIssuesRoutine extends
        AbstractRoutine<KeyableArraySILObject<MutableString>> {

    /**
     * Log for this class.
     */
    private static final Log LOG = LogFactory
            .getLog(GetLinkedIssuesRoutine.class);

    /**
     * Static data types to be used when defining Routine.
     */
    public static final SILType[][] TYPES = new SILType[][]{
            {TypeInst.STRING},
            {TypeInst.STRING, TypeInst.STRING},
            {TypeInst.STRING, TypeInst.STRING, TypeInst.NUMBER}};

    /**
     * Define new routine.
     * 
     * @param name
     */
    public GetLinkedIssuesRoutine(final String name) {
        // The TYPES rows let the routine be called with one, two or three arguments, which matches
        // the params.size checks in executeRoutine.
        super(name, TYPES, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
            final SILContext ctx, final List<SILValue> params) {

        // Link direction
        int direction = 0;
        final SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory
                .stringArray();

        final String issueKey = StringUtils.trim(params.get(0).toStringValue());

        // A null key is only logged, and the shared empty array is returned. The same early return
        // is used for an unknown issue and an empty link type name.
        if (issueKey == null) {
            final String msg = "Empty issue key provided.";
            GetLinkedIssuesRoutine.LOG.error(msg);
            return ret;
        }

        final Issue issue = JiraManagers.getIssueManager().getIssueObject(
                issueKey);
        if (issue == null) {
            final String msg = String.format("Issue >>%s<< does not exist.",
                    issueKey);
            GetLinkedIssuesRoutine.LOG.error(msg);
            return ret;
        }

        // The direction number is cast to int, which truncates toward zero. A value of 0 (also the
        // default when the argument is omitted) collects both directions, a negative value only
        // inward links, and a positive value only outward links. For example, -1.0 gives inward
        // only, while 0.9 truncates to 0 and gives both.
        if (params.size() == 3) {
            direction = (int) params.get(2).toDoubleValue();
        }

        // The collection is fetched with the security-overriding variant, so links are read
        // without applying the current user's view permissions.
        final LinkCollection links = JiraManagers.getIssueLinkManager()
                .getLinkCollectionOverrideSecurity(issue);

        Collection<Issue> linkedIssues = null;
        if (params.size() > 1) {
            final String linkTypeName = StringUtils.trim(params.get(1)
                    .toStringValue());
            if (linkTypeName == null) {
                final String msg = "Empty link type name provided.";
                GetLinkedIssuesRoutine.LOG.error(msg);
                return ret;
            }

            // A fresh list is filled from both queries. With direction 0, an issue linked to this
            // one both inward and outward by this type is added once for each link.
            linkedIssues = new ArrayList<Issue>();
            if (direction <= 0) {
                final List<Issue> inwardIssues = links
                        .getInwardIssues(linkTypeName);
                if (inwardIssues != null) {
                    linkedIssues.addAll(inwardIssues);
                }
            }

            if (direction >= 0) {
                final List<Issue> outwardIssues = links
                        .getOutwardIssues(linkTypeName);
                if (outwardIssues != null) {
                    linkedIssues.addAll(outwardIssues);
                }
            }
        } else {
            linkedIssues = links.getAllIssues();
        }

        if (linkedIssues == null || linkedIssues.isEmpty()) {
            return ret;
        }

        // Only the issue keys are kept, in the order the collection yields them.
        final Collection<String> keys = new ArrayList<String>();
        for (final Issue iss : linkedIssues) {
            keys.add(iss.getKey());
        }

        return SILValueFactory.stringArray(keys);
    }

    @Override
    public String getParams() {
        return "(issueKey, [linkTypeName], [direction])";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
