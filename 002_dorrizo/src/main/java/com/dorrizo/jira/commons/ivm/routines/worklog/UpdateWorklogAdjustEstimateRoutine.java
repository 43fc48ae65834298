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
 * UpdateWorklogAdjustEstimateRoutine
 * 
 * adjust existing Worklog and apply scriptlet, when worklog is updated (changing
 * value of field Estimate: Remaining will be calculated newEstimate = oldEstimate + previous Worklog
 * Value - new Worklog value. Both the new estimate as well as the total time spent are
 * recalculated). 
 */
public class UpdateWorklogAdjustEstimateRoutine extends AbstractRoutine<MutableString>
{
	private static final Log LOG = LogFactory.getLog(
		UpdateWorklogAdjustEstimateRoutine.class );

    /**
     * Order must match getParams and the indexes read in executeRoutine: worklog id, time spent,
     * start date, comment.
     */
    private static SILType[] types = new SILType[] {
        TypeInst.NUMBER,           // ID of Worklog
        TypeInst.INTERVAL,         // time spent
        TypeInst.DATE,             // start date
        TypeInst.STRING };         // comment

    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public UpdateWorklogAdjustEstimateRoutine(String name)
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

        if (Double.isNaN( wlogIDParam)) {
            LOG.error("Worklog id can not be empty");
            return SILValueFactory.string();
        }

        // A NaN id is rejected above because this cast would turn it into 0. The cast drops any
        // fraction, so 12.7 becomes worklog 12.
        long wlogID = (long)wlogIDParam;

        TimeInterval intv = params.get(1).toIntervalValue();

        Calendar date = params.get(2).toDateValue();

        String comment = params.get(3).toStringValue();

        // The estimate argument is 0 because the auto-adjust update path ignores it and takes
        // remaining from the old and new time spent.
        WorklogHandler.updateWorklog( wlogID, intv, date, comment, 
                WorklogHandler.AdjustmentType.AUTO_ADJUST_ESTIMATE, 0L, context );

        return SILValueFactory.string();   
    }

    @Override
    public String getParams()
    {
        return "(worklog, interval, startDate, comment)";
    }

}
