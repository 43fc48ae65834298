/*
 * Converts a working-time interval into a raw interval in milliseconds. Each week and day inside
 * the interval is counted as one working day of the given number of hours. The optional second
 * argument sets hours per working day. A null, a missing value or 0 falls back to
 * SilConfigurationProvider.getHoursPerDay(). A null interval, or any exception during conversion,
 * yields the no-argument interval value.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableLong;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToRawWorkingIntervalRoutine extends AbstractRoutine<MutableLong> {

	private static final Log LOG = LogFactory.getLog(ToRawWorkingIntervalRoutine.class);

	private static SILType[] types0 = { TypeInst.INTERVAL };
	private static SILType[] types1 = { TypeInst.INTERVAL, TypeInst.NUMBER };

	private static final int DAYS_PER_WEEK = 7;
	private static final int HOURS_PER_DAY = 24;
	private static final int MINUTES_PER_HOUR = 60;
	private static final int SECONDS_PER_MINUTE = 60;
	private static final int MILLIS_PER_SECOND = 1000;

	public ToRawWorkingIntervalRoutine(final String name) {
		super(name, new SILType[][] { types0, types1 }, false);
	}

	@Override
	protected SILValue<MutableLong> executeRoutine(final SILContext context, final List<SILValue> params) {
		double workingHours = 0;
		final SILValue interval = params.get(0);
		if (interval.isNull() || interval.toIntervalValue() == null) {
			return SILValueFactory.interval();
		}
		if (params.size() == 2) {
			final SILValue nrHours = params.get(1);
			if (!nrHours.isNull()) {
				workingHours = nrHours.toDoubleValue();
			} else {
				LOG.warn("You provided a very null value on the second parameter in RawWorkingIntervalRoutine()");
			}
		}
		// An explicit 0 is treated like a missing argument and also falls back to the configured
		// hours per day.
		if (workingHours == 0) {
			workingHours = SilConfigurationProvider.getHoursPerDay();
		}
		try {
			TimeInterval timeInterval = interval.toIntervalValue();
			timeInterval = convertToRawInterval(timeInterval, workingHours);
			return SILValueFactory.interval(timeInterval.toMillis());
		} catch (final Exception e) {
			LOG.error("Could not format interval.", e);
			return SILValueFactory.interval();
		}
	}

	public TimeInterval convertToRawInterval(final TimeInterval ti, final double hours) {

		// Hours outside the range (0, 24] return null. The toMillis call in executeRoutine then
		// throws, and its catch turns that into the no-argument interval.
		if (ti == null || hours <= 0 || hours > HOURS_PER_DAY) {
			return null;
		}
		double millis;
		// When the hour field reaches a full working day, it is replaced by one extra day of
		// `hours`, so hours beyond that are not added. Otherwise the hours are added directly. For
		// example, with 8 hours and day 1, hour 3, minute 30: ((1*8+3)*60+30)*60*1000 gives
		// 41,400,000 ms, which is 11.5 hours.
		if (ti.getHour() >= hours) {
			millis = (((ti.getWeek() * DAYS_PER_WEEK + ti.getDay() + 1) * hours * MINUTES_PER_HOUR + ti.getMinute())
					* SECONDS_PER_MINUTE + ti.getSecond()) * MILLIS_PER_SECOND;
		} else {
			millis = ((((ti.getWeek() * DAYS_PER_WEEK + ti.getDay()) * hours + ti.getHour()) * MINUTES_PER_HOUR + ti
					.getMinute())
					* SECONDS_PER_MINUTE + ti.getSecond()) * MILLIS_PER_SECOND;
		}
		return new TimeInterval((long) millis);
	}

	@Override
	public SILType<MutableLong> getReturnType() {
		return TypeInst.INTERVAL;
	}

	@Override
	public String getParams() {
		return "(interval, [workingHours])";
	}
}
