/*
 * Returns the month of a date argument as a number from 1 to 12. It reads the month straight from
 * the calendar rather than through getIndex.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableDouble;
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

public class MonthRoutine extends AbstractRoutine<MutableDouble> {
    private static Log LOG = LogFactory.getLog(MonthRoutine.class);
    private static SILType[] types = new SILType[] { TypeInst.DATE };

    public MonthRoutine(String name) {
        super(name, types, false);
    }

    @Override
	public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        Calendar c = params.get(0).toDateValue();
        // A null date gives an empty number value and a warning.
        if (c==null) {
            LOG.warn("Parameter date is null!");
            return SILValueFactory.number();
        }

        // Calendar.MONTH counts from 0, so the +1 maps January (0) to 1 and December (11) to 12; a
        // March date gives 2+1 = 3.
        return SILValueFactory.number(c.get(Calendar.MONTH)+1);
    }
	
	public String getParams() {
		return "(date)";
	}

	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}

}
