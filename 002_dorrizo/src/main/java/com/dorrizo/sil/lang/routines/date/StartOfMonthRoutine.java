/*
 * Returns the start of the month for a date argument as a new date value, computed by
 * DateUtils.getStartOfMonth in the input's time zone. A null input gives an empty date with a
 * warning. The input and result are logged at debug level.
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
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartOfMonthRoutine extends AbstractRoutine<MutableDate> {
    private static final Log LOG = LogFactory.getLog(StartOfMonthRoutine.class);
    /**
     * Declares a single DATE parameter.
     */
    private static final SILType[] types = new SILType[] {TypeInst.DATE};

    /**
     * Constructor
     * @param name the routine name
     */
    public StartOfMonthRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILValue<MutableDate> executeRoutine(SILContext context, List<SILValue> params) {
        Calendar c = params.get(0).toDateValue();
        if (c ==null) {
            LOG.warn("The date entered is null!");
            return SILValueFactory.date();
        }

        Date d = DateUtils.getStartOfMonth(c.getTime(), c.getTimeZone());
        // The helper returns a Date, which carries no zone, so it is wrapped again in a Calendar
        // of the input's zone to keep that zone on the result.
        Calendar som = Calendar.getInstance(c.getTimeZone());
        som.setTime(d);
        SILValue<MutableDate> ret = SILValueFactory.date(som);
        // The guard skips formatting both dates when debug logging is off.
        if (LOG.isDebugEnabled()) {
            
            LOG.debug(String.format("First day of month for date %s is %s", DateUtils.formatDate(c,"yyyy-MM-dd HH:mm:ss"),DateUtils.formatDate(ret.toDateValue(), "yyyy-MM-dd HH:mm:ss")));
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
