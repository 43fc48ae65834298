/*
 * Parses text into a date value using a pattern, leaving the parsing itself to
 * DateUtils.parseDate.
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

import java.util.Date;
import java.util.List;

public class ParseDateRoutine extends AbstractRoutine<MutableDate> {

    /**
     * The pattern comes first and the text second, the same order that getParams reports.
     */
    private static SILType[] types = new SILType[] {TypeInst.STRING, TypeInst.STRING};

    public ParseDateRoutine(String name) {
        // Unlike the other date routines here, this one uses the two-argument super constructor.
        super(name, types);
    }

    @Override
    public SILValue<MutableDate> executeRoutine(SILContext context, List<SILValue> params) {
        String format = params.get(0).toStringValue();
        String text = params.get(1).toStringValue();

        Date d = DateUtils.parseDate(text, format);
        // A null result from parseDate gives an empty date value rather than an error.
        if (d==null) {
            return SILValueFactory.date();
        }
        return SILValueFactory.date(d);
    }

	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

	public String getParams() {
		return "(format, date_as_string)";
	}

}
