/*
 * Provides a script routine that deletes the issue with the given key, after trimming it. It
 * refuses to delete the issue stored as "issue" in the context meta information, or that issue's
 * parent. Every path, including refusals and a successful deletion, returns the same empty string
 * value, and refusals are only logged.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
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
 * User defined routine user to delete an existing issue.
 * Only the current instance and its parent can not be deleted.
 */
public class DeleteIssueRoutine extends AbstractRoutine<MutableString> {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(DeleteIssueRoutine.class);

    /**
     * One string parameter, the key of the issue to delete.
     */
    private static SILType[] types = { TypeInst.STRING };

    public DeleteIssueRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx,
            List<SILValue> params) {
        String issueKey = StringUtils.trim(params.get(0).toStringValue());

        // this routine does not return any value
        SILValue<MutableString> ret = SILValueFactory.string();
        // A key that trims to null is logged and ignored.
        if (issueKey == null) {
            LOG.error("Cannot delete a null issue");
            return ret;
        }

        // check issue to delete
        Issue issue = (Issue) ctx.getMetaInformation("issue");
        // Without an "issue" entry in the context, no self or parent check is done, and any key
        // goes on to be deleted.
        if (issue != null) {
            // Keys are compared exactly with equals; if the current issue is ABC-1, only the key
            // ABC-1 is refused here.
            if (issue.getKey().equals(issueKey)) {
                LOG.error("Cannot delete the current issue!");
                return ret;
            } else if (issue.getParentObject() != null &&
                    issue.getParentObject().getKey().equals(issueKey)) {
                LOG.error("Cannot delete the current issue's parent!");
                return ret;
            }
        }

        // delete the issue
        IssueUtils.delete(issueKey);

        // The same empty value is returned whether the issue was deleted or not.
        return ret;
    }

    @Override
    public String getParams() {
        return "(issueKey)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
