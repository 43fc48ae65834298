/*
 * Deletes the worklog with the given id and asks WorklogHandler to adjust the issue's remaining
 * estimate automatically. The single number argument is truncated to a long, so 7.9 deletes
 * worklog 7. A NaN argument logs an error and skips the deletion.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveWorklogAdjustEstimateRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(RemoveWorklogAdjustEstimateRoutine.class);

    private static SILType[] types = new SILType[]{TypeInst.NUMBER};
    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public RemoveWorklogAdjustEstimateRoutine(String name) {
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
        // Passes 0 as the amount, unlike the increase-by and set-to variants, which pass an
        // interval in milliseconds.
        WorklogHandler.deleteWorklog(wlogID, WorklogHandler.AdjustmentType.AUTO_ADJUST_ESTIMATE, 0, ctx);
        // Returned once the call completes; it carries no information about the deletion.
        return SILValueFactory.string();
    }

    @Override
    public String getParams() {
        return "(worklog)";
    }
}
