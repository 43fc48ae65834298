/*
 * Returns the ids of the worklogs on one issue that started on a given calendar day.
 * executeRoutine checks the date and the issue key, resolves the issue, then normalises both the
 * requested date and each worklog's start date with DateUtils.getStartOfDay. It keeps the ids
 * whose normalised dates are equal. Any failed check logs an error and returns the empty number
 * array created up front.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetWorklogsIds extends AbstractRoutine<KeyableArraySILObject<MutableDouble>> {

    /**
     * Argument order is the date first, then the issue key.
     */
    private static SILType[] types = new SILType[]{
        TypeInst.DATE,
        TypeInst.STRING
    };

    private static final SILType<KeyableArraySILObject<MutableDouble>> RET_TYPE = TypeInst.NUMBER_ARR;

    public GetWorklogsIds(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<KeyableArraySILObject<MutableDouble>> getReturnType() {
        return RET_TYPE;
    }
    private static final Log LOG = LogFactory.getLog(GetWorklogsIds.class);

    @Override
    protected SILValue<KeyableArraySILObject<MutableDouble>> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        final Calendar date = params.get(0).toDateValue();
        final String issueKey = params.get(1).toStringValue();
        // Created before the checks so every early exit returns the same empty array.
        SILValue<KeyableArraySILObject<MutableDouble>> ret = SILValueFactory.numberArray();

        if (date == null) {
            LOG.error(String.format("Start date is not a valid date."));
            return ret;
        }

        if (issueKey == null) {
            LOG.error(String.format("Issue key is empty."));
            return ret;
        }

        final Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);

        if (issue == null) {
            LOG.error(String.format("Issue with key >>%s<< does not exist.", issueKey));
            return ret;
        }

        final WorklogManager wm = JiraManagers.getWorklogManager();
        final List<Worklog> wlogs = wm.getByIssue(issue);
        final List<Double> nmbs = new ArrayList<>();
        // Truncating both sides to the start of the day makes the comparison ignore time of day. A
        // request for 14:30 matches worklogs started at 08:00 or 23:59 on that same day.
        final Date dt = DateUtils.getStartOfDay(date.getTime());
        if (wlogs != null) {
            for (final Worklog wlog : wlogs) {
                final Date wst = DateUtils.getStartOfDay(wlog.getStartDate());
                if (wst.equals(dt)) {
                    // Ids are widened to double because the number array factory takes a list of
                    // Double.
                    nmbs.add((double) wlog.getId());
                }
            }
        }

        return SILValueFactory.numberArray(nmbs);
    }

    @Override
    public String getParams() {
        return "(startDate, issueKey)";
    }
}
