/*
 * Moves a date to the last second of its month, in the input's own time zone, and returns it as a
 * new date value. A null date yields an empty date with a warning. The input and result are logged
 * at debug level.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EndOfMonthRoutine extends AbstractRoutine<MutableDate> {
    private static final Log LOG = LogFactory.getLog(EndOfMonthRoutine.class);
    private static final SILType[] TYPES = new SILType[] { TypeInst.DATE };

    public EndOfMonthRoutine(String name) {
        super(name, TYPES, false);
    }

    @Override
    protected SILValue<MutableDate> executeRoutine(SILContext context, List<SILValue> params) {
        Calendar c = params.get(0).toDateValue();
        if (c==null) {
            LOG.warn("The date entered is null!");
            return SILValueFactory.date();
        }
        // Working on a copy leaves the caller's calendar unchanged.
        Calendar eom = Calendar.getInstance(c.getTimeZone());
        eom.setTime(c.getTime());
        // getActualMaximum reads the real length of c's month, so 2024-02-10 08:00:00 ends up as
        // 2024-02-29 23:59:59, and an April date ends on the 30th.
        eom.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Hour, minute and second take their maxima of 23, 59 and 59. MILLISECOND is never set, so
        // any milliseconds in the input carry over unchanged.
        eom.set(Calendar.HOUR_OF_DAY,c.getActualMaximum(Calendar.HOUR_OF_DAY));
        eom.set(Calendar.MINUTE,c.getActualMaximum(Calendar.MINUTE));
        eom.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
        SILValue<MutableDate> ret = SILValueFactory.date(eom);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Last day of month for date %s is %s", DateUtils.formatDate(c,"yyyy-MM-dd HH:mm:ss"),DateUtils.formatDate(ret.toDateValue(),"yyyy-MM-dd HH:mm:ss")));
        }
        return ret;
    }

	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

	public String getParams() {
		return "(aDate)";
	}

}
