/*
 * Builds a date value from numeric year, 1-based month and day, optional hour, minute, second and
 * millisecond, and an optional time zone id. The routine accepts argument lists of 3, 6, 7 or 8
 * values, and missing trailing parts default to 0 or the JVM default zone. Each field is checked
 * against the calendar's actual minimum and maximum before it is set. The order is year, month,
 * day and then the time parts, so each range is computed from the fields already chosen. If any
 * check fails, the routine returns the no-argument SILValueFactory.date() result instead of
 * throwing.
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
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToDateRoutine extends AbstractRoutine<MutableDate> {

	private static final Log LOG = LogFactory.getLog(ToDateRoutine.class);
	private static final SILType[] types1 = { TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER };
	private static final SILType[] types2 = { TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER,
			TypeInst.NUMBER, TypeInst.NUMBER };
	private static final SILType[] types3 = { TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER,
			TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER };
	private static final SILType[] types4 = { TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER,
			TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.NUMBER, TypeInst.STRING };

	public ToDateRoutine(final String name) {
		super(name, new SILType[][] { types1, types2, types3, types4 }, false);
	}

	@Override
	public SILValue<MutableDate> executeRoutine(final SILContext context, final List<SILValue> params) {
		// Casting the double truncates toward zero, so an argument of 3.9 becomes 3.
		int year = (int) params.get(0).toDoubleValue();
		int month = (int) params.get(1).toDoubleValue();
		month--; // January is 0-based
		int day = (int) params.get(2).toDoubleValue();
		int hour = params.size() > 3 ? (int) params.get(3).toDoubleValue() : 0;
		int minute = params.size() > 4 ? (int) params.get(4).toDoubleValue() : 0;
		int second = params.size() > 5 ? (int) params.get(5).toDoubleValue() : 0;
		int millis = params.size() > 6 ? (int) params.get(6).toDoubleValue() : 0;
		final String timeZone = params.size() > 7 ? params.get(7).toStringValue() : TimeZone.getDefault().getID();

		final Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
		// The day is pinned to 1 before year and month are set, so later getActualMaximum calls
		// work on a day that exists in every month. Otherwise, if the calendar started on the
		// 31st, switching it to February would leave the day out of range.
		c.set(Calendar.DATE, 1);
		// VALIDATE INPUT VALUES
		if (!isValidValue(c, year, Calendar.YEAR, "YEAR")) {
			return SILValueFactory.date();
		}
		c.set(Calendar.YEAR, year);

		if (!isValidValue(c, month, Calendar.MONTH, "(0-based)MONTH")) {
			return SILValueFactory.date();
		}
		c.set(Calendar.MONTH, month);

		// Because year and month are already set, the maximum here is the length of that month.
		// February of a non-leap year gives 28, so a day of 29 fails and the routine returns the
		// empty date.
		if (!isValidValue(c, day, Calendar.DATE, "DAY")) {
			return SILValueFactory.date();
		}
		c.set(Calendar.DATE, day);
		if (!isValidValue(c, hour, Calendar.HOUR_OF_DAY, "HOUR")) {
			return SILValueFactory.date();
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		if (!isValidValue(c, minute, Calendar.MINUTE, "MINUTE")) {
			return SILValueFactory.date();
		}
		c.set(Calendar.MINUTE, minute);
		if (!isValidValue(c, second, Calendar.SECOND, "SECONDS")) {
			return SILValueFactory.date();
		}
		c.set(Calendar.SECOND, second);
		if (!isValidValue(c, millis, Calendar.MILLISECOND, "MILLISECONDS")) {
			return SILValueFactory.date();
		}
		c.set(Calendar.MILLISECOND, millis);
		final SILValue<MutableDate> ret = SILValueFactory.date(c);

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(
					"Created date: %s from year %s, 0-based month %s, day %s, hour %s, minute %s, seconds %s, millis %s, timeZone %s",
					ret.toString(), year, month, day, hour, minute, second, millis, c.getTimeZone()));
		}
		return ret;
	}

	@Override
	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

	@Override
	public String getParams() {
		return "(year, month, day[, hour, minute, second[, millis[, timeZone]]])";
	}

	/**
	 * Compares the value with getActualMaximum and getActualMinimum for the field, given the
	 * calendar's current state. On the first bound that is broken it logs an error naming the
	 * field and the limit, then returns false.
	 */
	private boolean isValidValue(final Calendar c, final int value, final int field, final String fieldName) {
		final int max = c.getActualMaximum(field);
		if (max < value) {
			LOG.error(String.format("Calendar field value %s exceeds the maximum allowed value for field %s, which is %s",
					value, fieldName, max));
			return false;
		}
		final int min = c.getActualMinimum(field);
		if (min > value) {
			LOG.error(String.format("Calendar field value %s is less than the minimum allowed value for field %s, which is %s",
					value, fieldName, min));
			return false;
		}
		return true;
	}
}
