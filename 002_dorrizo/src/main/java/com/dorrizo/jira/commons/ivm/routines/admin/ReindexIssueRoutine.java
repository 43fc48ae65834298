/*
 * Re-indexes one Jira issue for a script call. The single string argument is trimmed, resolved to
 * an issue through the issue manager, and passed to the index manager. The result is a boolean
 * value that is true only when both the lookup and the re-index succeed. A missing issue or an
 * IndexException is logged and turned into false rather than thrown, so callers must check the
 * returned value.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IndexException;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Ability to re-index an issue on Jira. Returns true on success, false otherwise.
 * 
 * 
 */
public class ReindexIssueRoutine extends AbstractRoutine<MutableBoolean> {

    private static final Log LOG = LogFactory.getLog(ReindexIssueRoutine.class);
    /**
     * Declares one string parameter, the issue key. The base class receives this array in the
     * constructor, and it matches the single argument read by params.get(0).
     */
    private static final SILType[] types = new SILType[] { TypeInst.STRING }; // Issue
                                                                             // key
    private static final SILType<MutableBoolean> RETURN_TYPE = TypeInst.BOOLEAN;

    public ReindexIssueRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {

        // get issue
        String issueKey = StringUtils.trim(params.get(0).toStringValue());

        // Because the key is trimmed first, a key such as " ABC-1 " still resolves. A null lookup
        // result means there is no such issue.
        Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        if (issue == null) {
            String msg = String.format("No issue found for issue key %s ", issueKey);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        // re-index issue
        try {
            // Only IndexException is caught and mapped to false; any other exception from reIndex
            // leaves the routine.
            ComponentAccessor.getIssueIndexManager().reIndex(issue);
        } catch (IndexException e) {
            String msg = String.format("Could not re-index issue >>%s<<", issueKey);
            LOG.error(msg, e);
            return SILValueFactory.bool(false);
        }
        return SILValueFactory.bool(true);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        // The declared script type is boolean, matching the bool values built in executeRoutine.
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        // Call signature shown to script users; it lists the one argument.
        return "(issueKey)";
    }

}
