/*
 * Returns the month name of a date argument as a string, taken from the date value's MONTHNAME
 * index.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

public class MonthNameRoutine extends AbstractRoutine<MutableString> {
    private static SILType[] types = new SILType[] { TypeInst.DATE };
    
    public MonthNameRoutine(String name) {
        super(name, types, false);
    }
    
    @Override
    public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue<?> date = params.get(0);
       
        // The text form of the name, and what a null date gives, are decided by getIndex.
        return date.getIndex("MONTHNAME");
     
    }

	public String getParams() {
		return "(date)";
	}

	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
