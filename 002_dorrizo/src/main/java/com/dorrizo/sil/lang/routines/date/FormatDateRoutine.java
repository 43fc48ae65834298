/*
 * Formats a date argument with a SimpleDateFormat pattern given as the second argument and returns
 * the text as a string value. A null date, a null pattern, or any exception while formatting
 * yields an empty string instead.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormatDateRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(FormatDateRoutine.class);
    private static SILType[] types = new SILType[] { TypeInst.DATE, TypeInst.STRING };
    
    public FormatDateRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue date = params.get(0);
        SILValue format = params.get(1);
        
        // Both checks must pass before formatting; otherwise control falls through to the
        // empty-string return below.
        if (date.isNull() == false && format.toStringValue() != null) {
        	try {
				// A new formatter is built on each call. An invalid pattern throws
				// IllegalArgumentException, which the catch below logs.
				SimpleDateFormat fmt = new SimpleDateFormat(format.toStringValue());
				Calendar c = date.toDateValue();
				// Using the date's own zone makes the printed fields match the calendar's fields
				// rather than those of the JVM default zone.
				fmt.setTimeZone(c.getTimeZone());
				return SILValueFactory.string(fmt.format(c.getTime()));
			} catch (Exception e) {
				LOG.error("Could not format date.",e);
			}
        }
        return SILValueFactory.string("");
    }

	public String getParams() {
		return "(date, format)";
	}

	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
