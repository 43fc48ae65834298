package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UpdateWorklogExistingEstimateRoutine
 *
 * updating existing Worklog and apply scriptlet. "Remaining" estimate is kept unchanged upon
 * Worklog update (If the worklog value reduces, the Estimate remains unaffected and the "Time
 * Spent" is reduced accordingly. If it is increased, the "Remaining Estimate" stays
 * unchanged and the "Time Spent" is increased accordingly).
 */
public class UpdateWorklogExistingEstimateRoutine extends AbstractRoutine<MutableString>
{
    private static final Log LOG = LogFactory.getLog(
            UpdateWorklogExistingEstimateRoutine.class );

    /**
     * Order must match getParams and the indexes read in executeRoutine: worklog id, time spent,
     * start date, comment.
     */
    private static SILType[] types = new SILType[] {
            TypeInst.NUMBER,            // ID of Worklog
            TypeInst.INTERVAL,          // time spent
            TypeInst.DATE,              // start date
            TypeInst.STRING };          // comment

    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public UpdateWorklogExistingEstimateRoutine(String name)
    {
        super( name, types, true );
    }

    @Override
    public SILType<MutableString> getReturnType()
    {
        return RETURN_TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params)
    {
        // Failures are only logged. The routine returns an empty string whether or not the worklog
        // was updated.
        double wlogIDParam = params.get(0).toDoubleValue();

        if (Double.isNaN( wlogIDParam ))
        {
            LOG.error( "Worklog id can not be empty" );
            return SILValueFactory.string();
        }

        // A NaN id is rejected above because this cast would turn it into 0. The cast drops any
        // fraction, so 12.7 becomes worklog 12.
        long wlogID = (long)wlogIDParam;

        TimeInterval intv = params.get(1).toIntervalValue();

        Calendar date = params.get(2).toDateValue();

        String comment = params.get(3).toStringValue();

        // The 0 is ignored for KEEP_OLD_ESTIMATE. Remaining stays as read from the issue, and time
        // spent moves by the difference. For example, 5h spent with a worklog changed from 2h to
        // 3h gives 6h.
        WorklogHandler.updateWorklog( wlogID, intv, date, comment,
                WorklogHandler.AdjustmentType.KEEP_OLD_ESTIMATE, 0L, context );

        return SILValueFactory.string();
    }

    @Override
    public String getParams()
    {
        return "(worklog, interval, startDate, comment)";
    }

}
