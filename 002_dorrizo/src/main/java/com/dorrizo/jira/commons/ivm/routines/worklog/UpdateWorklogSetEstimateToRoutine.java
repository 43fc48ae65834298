/*
 * Script routine that rewrites an existing worklog and sets the issue's remaining estimate to a
 * value the caller gives. executeRoutine reads five parameters, stops with a logged error on a
 * missing worklog id or missing new estimate, and otherwise hands everything to
 * WorklogHandler.updateWorklog in SET_NEW_ESTIMATE mode. The routine returns an empty string
 * whether or not the update happened.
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

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UpdateWorklogSetEstimateToRoutine
 *
 * sets "Remaining Estimate" when updating existing Worklog.
 */
public class UpdateWorklogSetEstimateToRoutine extends AbstractRoutine<MutableString>
{
    private static final Log LOG = LogFactory.getLog(
            UpdateWorklogSetEstimateToRoutine.class );

    /**
     * Order must match the params indexes read in executeRoutine and the names in getParams.
     */
    private static SILType[] types = new SILType[] {
            TypeInst.NUMBER,            // ID of Worklog
            TypeInst.INTERVAL,          // time spent
            TypeInst.DATE,              // start date
            TypeInst.STRING,            // comment
            TypeInst.INTERVAL };        // new Remaining Estimate

    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public UpdateWorklogSetEstimateToRoutine(String name)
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
        SILValue<MutableString> ret = SILValueFactory.string();

        double wlogIDParam = params.get(0).toDoubleValue();

        if (Double.isNaN( wlogIDParam )) {
            LOG.error("Worklog id can not be empty");
            return ret;
        }

        // The cast drops any fraction, so an id of 12.9 becomes 12.
        long wlogID = (long)wlogIDParam;

        TimeInterval intv = params.get(1).toIntervalValue();

        Calendar date = params.get(2).toDateValue();

        String comment = params.get(3).toStringValue();

        // New Remaining Estimate
        TimeInterval newEstimate = params.get(4).toIntervalValue();

        // The handler's checkInput covers the null interval, date and comment, but not this fifth
        // parameter.
        if ( newEstimate == null )
        {
            String msg = String.format( "Value for new Estimate is empty" );
            LOG.error(msg);
            return ret;
        }

        // The handler clamps the estimate at zero, so a setTo of 2h gives 7200000 ms and a
        // remaining estimate of 7200 seconds.
        WorklogHandler.updateWorklog( wlogID, intv, date, comment,
                WorklogHandler.AdjustmentType.SET_NEW_ESTIMATE,
                newEstimate.toMillis(), context );

        return SILValueFactory.string();
    }

    @Override
    public String getParams()
    {
        return "(worklog, interval, startDate, comment, setTo)";
    }

}
