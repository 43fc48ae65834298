/*
 * Adds a number of months to a date argument and returns the shifted date as a new date value. The
 * input calendar is left untouched because the shift is done on a copy in the input's own time
 * zone. The input and result are logged at debug level.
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

public class AddMonthRoutine extends AbstractRoutine<MutableDate> {
    private static final Log LOG = LogFactory.getLog(AddMonthRoutine.class);
    private static final SILType[] types = new SILType[] {TypeInst.DATE, TypeInst.NUMBER};

    public AddMonthRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILValue<MutableDate> executeRoutine(SILContext context, List<SILValue> params) {
        Calendar c = params.get(0).toDateValue();
        // A null date yields an empty date value and a warning instead of an exception.
        if (c==null) {
            LOG.warn("The date entered is null!");
            return SILValueFactory.date();
        }
        // The int cast truncates toward zero, so 1.9 adds one month and -1.5 subtracts one.
        int noMonths = (int) params.get(1).toDoubleValue();

        Calendar retCal = Calendar.getInstance(c.getTimeZone());
        retCal.setTime(c.getTime());
        // Calendar.add keeps the day valid for the target month, so Jan 31 plus 1 gives Feb 28, or
        // Feb 29 in a leap year.
        retCal.add(Calendar.MONTH, noMonths);
        SILValue<MutableDate> ret = SILValueFactory.date(retCal);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s months after %s is %s", noMonths, DateUtils.formatDate(c,"yyyy-MM-dd HH:mm:ss"),DateUtils.formatDate(ret.toDateValue(), "yyyy-MM-dd HH:mm:ss")));
        }
        return ret;
    }

	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

	public String getParams() {
		return "(aDate, noMonths)";
	}

}
