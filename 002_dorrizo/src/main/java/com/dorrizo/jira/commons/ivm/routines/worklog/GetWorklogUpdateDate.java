/*
 * Looks up one Jira worklog by numeric id and returns its last-updated timestamp as a SIL date
 * value. executeRoutine reads the single number argument, casts it to a long, fetches the worklog
 * through the worklog manager and wraps getUpdated(). When the id is NaN or no worklog has that
 * id, it logs an error and returns the no-argument date value.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.dorrizo.common.util.MutableDate;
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

public class GetWorklogUpdateDate extends AbstractRoutine<MutableDate> {

    private static final Log LOG = LogFactory.getLog(GetWorklogUpdateDate.class);

    /**
     * Declared signature: exactly one NUMBER argument, the worklog id.
     */
    private static SILType[] types = new SILType[]{TypeInst.NUMBER};
    private static final SILType<MutableDate> RETURN_TYPE = TypeInst.DATE;

    public GetWorklogUpdateDate(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDate> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    protected SILValue<MutableDate> executeRoutine(SILContext ctx, List<SILValue> params) {
        // A NaN here means the caller passed no usable number, so the lookup is skipped.
        final double wlogIDParam = params.get(0).toDoubleValue();
        if(Double.isNaN(wlogIDParam)) {
            LOG.error("Worklog id can not be empty");
            return SILValueFactory.date();
        }

        // The cast truncates toward zero, so 42.9 looks up worklog 42.
        final long wlogID = (long) wlogIDParam;
        final WorklogManager wm = JiraManagers.getWorklogManager();
        final Worklog wlog = wm.getById(wlogID);

        if (wlog == null) {
            LOG.error(String.format("Worklog with id >>%d<< does not exist!", wlogID));
            return SILValueFactory.date();
        } else {
            return SILValueFactory.date(wlog.getUpdated());
        }
    }

    @Override
    public String getParams() {
        return "(worklog)";
    }
}
