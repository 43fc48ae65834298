/*
 * Collects the worklogs on a list of issues whose start falls in the half-open range [startDate,
 * endDate), optionally only those by one author, and returns them as an array of worklog records.
 * executeRoutine checks the arguments and returns an empty array of the return type on the first
 * bad one. It then resolves each key, skips unknown keys, filters every worklog through
 * worklogMatches and converts each match with buildWorklogValue. Results follow the order of the
 * issue list and, within an issue, the order the worklog manager returns.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.WorklogSILType;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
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

public class GetWorklogsForIssuesRoutine extends AbstractRoutine<KeyableArraySILObject<List<Object>>> {

    /**
     * Two accepted signatures: three arguments, or the same three plus a user name or key. The
     * fourth argument turns on the author filter.
     */
    private static SILType[][] types = new SILType[][]{
        new SILType[]{
        TypeInst.DATE, TypeInst.DATE, TypeInst.STRING_ARR
        },
        new SILType[]{
        TypeInst.DATE, TypeInst.DATE, TypeInst.STRING_ARR, TypeInst.STRING
        }};
    /**
     * Array type whose elements are worklog records; every result, empty or not, is built from it.
     */
    private ArraySILType<KeyableArraySILObject<List<Object>>,List<Object>> RET_TYPE = TypeInst.staticArrayOf(WorklogSILType.getInstance());

    public GetWorklogsForIssuesRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<KeyableArraySILObject<List<Object>>> getReturnType() {
        return RET_TYPE;
    }

    private static final Log LOG = LogFactory.getLog(GetWorklogsForIssuesRoutine.class);

    @Override
    protected SILValue<KeyableArraySILObject<List<Object>>> executeRoutine(final SILContext ctx, List<SILValue> params) {
        final SILValue startDateSIL = params.get(0);
        final SILValue endDateSIL = params.get(1);
        final SILValue<?> issuesSIL = params.get(2);

        if (startDateSIL.isNull()) {
            LOG.warn("No start date was given.");
            return SILValueFactory.ofType(RET_TYPE);
        }
        
        if (endDateSIL.isNull()) {
            LOG.warn("No end date was given.");
            return SILValueFactory.ofType(RET_TYPE);
        }

        if (issuesSIL.isNull()) {
            LOG.warn("No list of issues was given.");
            return SILValueFactory.ofType(RET_TYPE);
        }

        // Equal dates pass this check but still yield nothing, because worklogMatches excludes the
        // end instant.
        if (startDateSIL.gt(endDateSIL).toBoolValue()) {
            LOG.warn(String.format("The start date: >>%s<< is after end date: >>%s<<.", startDateSIL, endDateSIL));
            return SILValueFactory.ofType(RET_TYPE);
        }

        ApplicationUser user = null;
        // A fourth argument that resolves to no user aborts the whole call rather than dropping
        // the filter.
        if (params.size() > 3) {
            String usernameOrKey = params.get(3).toStringValue();

            user = UserHelper.toUserObject(usernameOrKey);
            if (user == null) {
                LOG.warn(String.format("Invalid user >>%s<<", usernameOrKey));
                return SILValueFactory.ofType(RET_TYPE);
            }
        }

        final List<List<Object>> worklogSilTypeList = new ArrayList<>();

        final Calendar startDate = startDateSIL.toDateValue();
        final Calendar endDate = endDateSIL.toDateValue();
        final List<String> issues = issuesSIL.toStringArray();
        final WorklogManager wm = JiraManagers.getWorklogManager();
        final Date startDt = startDate.getTime();
        final Date endDt = endDate.getTime();

        for (final String issue : issues) {
            // An unknown key only logs a warning, so the remaining keys are still processed.
            final MutableIssue iss = JiraManagers.getIssueManager().getIssueObject(issue);

            if (iss == null) {
                LOG.warn(String.format("Invalid issue key >>%s<<. Skipping.", issue));
                continue;
            }

            final List<Worklog> wlogs = wm.getByIssue(iss);

            if (wlogs != null && !wlogs.isEmpty()) {
                for (final Worklog w : wlogs) {
                    if (worklogMatches(w, startDt, endDt, user)) {
                        worklogSilTypeList.add(buildWorklogValue(w));
                    }
                }
            }
        }

        // The raw cast lets the list of record lists be passed where the array type's element list
        // is expected.
        return SILValueFactory.ofType(RET_TYPE, (List)worklogSilTypeList);
    }

    /**
     * Builds one record with the id, author key, start date, time spent, comment and issue key.
     * Time spent comes from the worklog in seconds and is multiplied by 1000 before reaching the
     * interval factory, so 3600 seconds is passed as 3,600,000.
     */
    private List<Object> buildWorklogValue(final Worklog w) {
        return (List) WorklogSILType.getInstance().builder()
                .field("id", new MutableDouble(w.getId()))
                .field("author", new MutableString(w.getAuthorKey()))
                .field("startDate", new MutableDate(w.getStartDate().getTime()))
                .field("timeSpent", SILValueFactory.interval(w.getTimeSpent()*1000).getObject())
                .field("comment", new MutableString(w.getComment()))
                .field("issue", new MutableString(w.getIssue().getKey()))
                .value();
    }

    /**
     * Accepts a worklog when its start is at or after startDt and strictly before endDt, and, when
     * a user is given, its author key equals that user's key. With a 09:00 to 17:00 range, a
     * worklog starting at 09:00 matches and one starting at 17:00 does not.
     */
    private boolean worklogMatches(final Worklog w, final Date startDt, final Date endDt, final ApplicationUser user) {
        final Date worklogStartDate = w.getStartDate();
        final boolean isWorklogInInterval = (worklogStartDate.after(startDt) || worklogStartDate.equals(startDt))
                                                && worklogStartDate.before(endDt);
        
        return isWorklogInInterval && (user == null || user.getKey().equals(w.getAuthorKey()));
    }

    @Override
    public String getParams() {
        return "(startDate, endDate, issues[, user])";
    }
}
