/*
 * Returns the current moment as a date value and takes no arguments.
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

public class CurrentDate extends AbstractRoutine<MutableDate> {
    /**
     * An empty type array declares a routine with zero parameters.
     */
    private static SILType[] types = new SILType[0];

    public CurrentDate(String name) {
        super(name, types, false);
    }

    @Override
	public SILValue<MutableDate> executeRoutine(SILContext ctx, List<SILValue> params) {
        
        
        // Only the millisecond instant is passed on, so the default-zone Calendar acts only as a
        // clock; the params list is never read.
        return SILValueFactory.date(Calendar.getInstance().getTimeInMillis());
    }
	
	public String getParams() {
		return "()";
	}

	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

}
