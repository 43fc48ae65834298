/*
 * Expresses a date in a different time zone while keeping the same instant. The zone id comes from
 * the second argument and is resolved with TimeZone.getTimeZone. A null input date yields the
 * no-argument date value.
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
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToTimeZoneRoutine extends AbstractRoutine<MutableDate> {

	private static final Log LOG = LogFactory.getLog(ToTimeZoneRoutine.class);
	private static final SILType[] TYPES = { TypeInst.DATE, TypeInst.STRING };

	public ToTimeZoneRoutine(final String name) {
		super(name, TYPES);
	}

	@Override
	public SILValue<MutableDate> executeRoutine(final SILContext context, final List<SILValue> params) {
		final Calendar c = params.get(0).toDateValue();
		final String timeZone = params.get(1).toStringValue();
		final Calendar ret = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
		if (c != null) {
			// Only the instant is copied, so the wall-clock fields move to the new zone. For
			// example, 12:00 in UTC reads 14:00 in a zone two hours ahead.
			ret.setTime(c.getTime());
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Converted %s to %s", DateUtils.formatDate(c, "yyyy-MM-dd'T'HH:mm'Z'"),
						DateUtils.formatDate(ret, "yyyy-MM-dd'T'HH:mm'Z'")));
			}
			return SILValueFactory.date(ret);
		}
		return SILValueFactory.date();
	}

	@Override
	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

	@Override
	public String getParams() {
		return "(date, timeZone)";
	}

}
