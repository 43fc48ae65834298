/*
 * Returns the day of the week for a date argument by asking the date value for its DAYOFWEEK
 * index, and declares a string result.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

public class DayOfWeekRoutine extends AbstractRoutine<MutableString> {
    private static SILType[] types = new SILType[] { TypeInst.DATE };
    
    /**
     * Slot 0 is empty so that indexes 1 to 7 line up with Calendar.DAY_OF_WEEK, where SUNDAY is 1
     * and SATURDAY is 7.
     */
    public static final String[] DAY_NAMES = new String[]{ "", "Sun", "Mon", "Tue", "Wed", "Thu",  "Fri",  "Sat"};
    
    public DayOfWeekRoutine(String name) {
        super(name, types, false);
    }
    
    @Override
    public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue<?> date = params.get(0);
        
        // There is no null check here, so how a null date is handled is left to the value's
        // getIndex.
        return date.getIndex("DAYOFWEEK");
    }

	public String getParams() {
		return "(date)";
	}

	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
