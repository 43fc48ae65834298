/*
 * Converts a numeric argument into an interval value of the same length in milliseconds.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableLong;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class MillisToIntervalRoutine extends AbstractRoutine<MutableLong> {
    private static final SILType[] types = new SILType[] { TypeInst.NUMBER };
    
    public MillisToIntervalRoutine(String name) {
        super(name, types, false);
    }
    
    @Override
    public SILValue<MutableLong> executeRoutine(SILContext ctx, List<SILValue> params) {
        // The parameter is declared as NUMBER but is read through toIntervalValue, and that
        // conversion supplies the millisecond count used to build the new interval.
        long millis = params.get(0).toIntervalValue().toMillis();
        return SILValueFactory.interval(millis);
    }

	public String getParams() {
		return "(millis)";
	}

	public SILType<MutableLong> getReturnType() {
		return TypeInst.INTERVAL;
	}

}
