/*
 * Returns the ids of all worklogs on one issue that were written by a given user. executeRoutine
 * checks in a fixed order: the user string, the user lookup, the issue key, then the issue lookup.
 * The first failure logs an error and returns an empty number array. Otherwise it walks the
 * issue's worklogs and keeps those whose author object equals the resolved user.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetWorklogsIdsForUser extends AbstractRoutine<KeyableArraySILObject<MutableDouble>> {

    /**
     * The first argument is the user string resolved through UserHelper.toUserObject, and the
     * second is the issue key; getParams labels them author and issueKey.
     */
    private static SILType[] types = new SILType[]{
        TypeInst.STRING,
        TypeInst.STRING
    };

    private static final SILType<KeyableArraySILObject<MutableDouble>> RET_TYPE = TypeInst.NUMBER_ARR;

    public GetWorklogsIdsForUser(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<KeyableArraySILObject<MutableDouble>> getReturnType() {
        return RET_TYPE;
    }
    private static final Log LOG = LogFactory.getLog(GetWorklogsIdsForUser.class);

    @Override
    protected SILValue<KeyableArraySILObject<MutableDouble>> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        final String username = params.get(0).toStringValue();
        final String issueKey = params.get(1).toStringValue();

        if (username == null) {
            LOG.error(String.format("User can not be empty."));
            return SILValueFactory.numberArray();
        }

        // The user is resolved before the issue key is even checked, so an unknown user is
        // reported even when the issue key is also missing.
        final ApplicationUser author = UserHelper.toUserObject(username);

        if (author == null) {
            LOG.error(String.format("User >>%s<< does not exist.", username));
            return SILValueFactory.numberArray();
        }

        if (issueKey == null) {
            LOG.error(String.format("Issue key is empty."));
            return SILValueFactory.numberArray();
        }

        final Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);

        if (issue == null) {
            LOG.error(String.format("Issue with key >>%s<< does not exist.", issueKey));
            return SILValueFactory.numberArray();
        }

        final WorklogManager wm = JiraManagers.getWorklogManager();
        final List<Worklog> wlogs = wm.getByIssue(issue);
        final List<Double> nmbs = new ArrayList<>();
        if (wlogs != null) {
            for (final Worklog wlog : wlogs) {
                // Matching compares user objects, while GetWorklogsForIssuesRoutine compares
                // author keys. Because equals is called on the resolved author, a worklog with no
                // author object never matches.
                if (author.equals(wlog.getAuthorObject())) {
                    nmbs.add((double) wlog.getId());
                }
            }
        }

        return SILValueFactory.numberArray(nmbs);
    }

    @Override
    public String getParams() {
        return "(author, issueKey)";
    }
}
