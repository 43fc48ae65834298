/*
 * Turns a numeric argument into a date value. The number-to-calendar conversion is done by the
 * argument's toDateValue; this routine only handles the null case and wraps the result.
 */
package com.dorrizo.sil.lang.routines.date;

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

public class MillisToDateRoutine extends AbstractRoutine<MutableDate> {
    private static final Log LOG = LogFactory.getLog(MillisToDateRoutine.class);
    private static final SILType[] types = new SILType[] { TypeInst.NUMBER };

    public MillisToDateRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILValue<MutableDate> executeRoutine(SILContext ctx, List<SILValue> params) {
        // The number is read through toDateValue, so reading it as milliseconds depends on that
        // conversion.
        Calendar c = params.get(0).toDateValue();
        // A null conversion gives an empty date and a warning rather than an exception.
        if (c == null) {
            LOG.warn("Parameter millis is null!");
            return SILValueFactory.date();
        }
        return SILValueFactory.date(c);
    }

	public String getParams() {
		return "(millis)";
	}

	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

}
