/*
 * Returns the start of the day for a date argument as a new date value. A null argument, or one
 * that converts to no calendar, gives an empty date.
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

public class StartOfDayRoutine extends AbstractRoutine<MutableDate> {
    private static SILType[] types = new SILType[] { TypeInst.DATE };

    public StartOfDayRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILValue<MutableDate> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue date = params.get(0);
        // There are two guards: the value may be null, or it may convert to a null calendar.
        // Either case falls through to the empty date below.
        if (date.isNull() == false) {
            Calendar c = date.toDateValue();
            if (c!=null) {
                // The instant and c's own time zone are both handed to DateUtils.getStartOfDay, so
                // the zone used comes from the value and not from the JVM default.
                return SILValueFactory.date(DateUtils.getStartOfDay(c.getTime(), c.getTimeZone()));
            }
        }
        return SILValueFactory.date();
    }

	public String getParams() {
		return "(date)";
	}

	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

}
