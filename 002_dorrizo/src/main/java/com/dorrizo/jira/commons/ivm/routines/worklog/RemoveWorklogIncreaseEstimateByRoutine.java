/*
 * Deletes the worklog with the given id and asks WorklogHandler to raise the remaining estimate by
 * a given interval. The first argument is truncated to a long, so 7.9 deletes worklog 7. The
 * second argument is converted to milliseconds. A NaN id logs an error and returns before the
 * interval is read.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveWorklogIncreaseEstimateByRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(RemoveWorklogIncreaseEstimateByRoutine.class);

    private static SILType[] types = new SILType[]{TypeInst.NUMBER, TypeInst.INTERVAL};
    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public RemoveWorklogIncreaseEstimateByRoutine(String name) {
        super(name, types, true);
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        double wlogIDParam = params.get(0).toDoubleValue();
        if (Double.isNaN(wlogIDParam)) {
            LOG.error("Worklog id can not be empty");
            return SILValueFactory.string();
        }
        
        long wlogID = (long) wlogIDParam;
        TimeInterval newEstimate = params.get(1).toIntervalValue();
        // The amount goes to deleteWorklog in milliseconds with ADJUST_BY_NEW_ESTIMATE; a two-hour
        // interval is passed as 7,200,000.
        WorklogHandler.deleteWorklog(wlogID, WorklogHandler.AdjustmentType.ADJUST_BY_NEW_ESTIMATE, newEstimate.toMillis(), ctx);
        // Returned once the call completes; it carries no information about the deletion.
        return SILValueFactory.string();
    }

    @Override
    public String getParams() {
        return "(worklog, increaseBy)";
    }
}
