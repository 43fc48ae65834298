/*
 * Returns the second of a date argument as a number, taken from the date value's SECOND index.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

public class SecondRoutine extends AbstractRoutine<MutableDouble> {
    private static SILType[] types = new SILType[] { TypeInst.DATE };
    
    public SecondRoutine(String name) {
        super(name, types, false);
    }
    
    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue<?> date = params.get(0);
        
        // Null handling and the range of the result are decided by getIndex, not by this routine.
        return date.getIndex("SECOND");
    }

	public String getParams() {
		return "(date)";
	}

	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}

}
