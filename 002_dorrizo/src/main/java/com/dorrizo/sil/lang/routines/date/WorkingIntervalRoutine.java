/*
 * Computes the working hours between two dates within a daily working window given as "HH:mm"
 * strings. The routine excludes weekend weekdays, given as Calendar-style numbers, and listed
 * holidays. It first moves the start forward and the end backward into working time on working
 * days. If both fall on the same day, it returns their plain difference. Otherwise it counts whole
 * working days strictly between them at the full daily window, then adds the partial first and
 * last days. The result is in hours. Invalid input, or a start that ends up after the end, gives
 * 0, and an unparsable hour string throws SILException.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;

public class WorkingIntervalRoutine extends AbstractRoutine<MutableDouble> {

	/**
	 * Divisor that turns the seconds totals into hours.
	 */
	private static final double SECOUNDS_IN_HOUR = 3600.0;

	private static final Log LOG = LogFactory.getLog(WorkingIntervalRoutine.class);

	// Inputs
	private static SILType[] types = {
			TypeInst.DATE,
			TypeInst.DATE,
			TypeInst.STRING,
			TypeInst.STRING,
			TypeInst.NUMBER_ARR,
			TypeInst.DATE_ARR
	};

	// outputs
	private static final SILType<MutableDouble> RETURN_TYPE = TypeInst.NUMBER;

	public WorkingIntervalRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return RETURN_TYPE;
	}

	@Override
	protected SILValue<MutableDouble> executeRoutine(final SILContext ctx, final List<SILValue> params) {
		// Validate and extract input params from silvalue to java
		/* 0 */final Calendar cStartDate = params.get(0).toDateValue();
		/* 1 */final Calendar cEndDate = params.get(1).toDateValue();
		/* 2 */final String startWorkingHour = params.get(2).toStringValue();
		/* 3 */final String endWorkingHour = params.get(3).toStringValue();
		/* 4 */SILValue<?> weekend = params.get(4);
		// Weekend numbers arrive in Calendar form, where Sunday is 1 and Monday is 2.
		// getWeekendDays shifts them to Joda form, so 2 becomes Monday 1 and 1 becomes Sunday 7.
		// It also sorts them, which the binarySearch in isWorkingDay requires.
		final int[] weekendDays = getWeekendDays(((KeyableArraySILObject) weekend.to(TypeInst.NUMBER_ARR).getObject()).getList());
		/* 5 */SILValue<?> holidaysSIL = params.get(5);
		final List<Calendar> cHolidays = getHolidays(((KeyableArraySILObject) holidaysSIL.to(TypeInst.DATE_ARR).getObject()).getList());
		final List<LocalDate> holidays = new ArrayList<LocalDate>();
		// Null holiday entries are skipped, so the holiday list only holds real dates.
		if (!cHolidays.isEmpty()) {
			for (Calendar holiday : cHolidays) {
				if (holiday != null) {
					holidays.add(new LocalDate(holiday));
				}
			}
		}

		if (!checkInput(cStartDate, cEndDate, startWorkingHour, endWorkingHour)) {
			return SILValueFactory.number(0);
		}

		DateTime startDT = new DateTime(cStartDate);
		DateTime endDT = new DateTime(cEndDate);
		LocalTime startHour = null;
		LocalTime endHour = null;
		// Working hours are parsed in the JVM default zone, so they are taken as local clock
		// times.
		final TimeZone tz = TimeZone.getDefault();
		try {
			startHour = getTime(startWorkingHour, tz);
			endHour = getTime(endWorkingHour, tz);
		} catch (final ParseException pe) {
			LOG.error(pe.getMessage());
			throw new SILException(pe.getMessage(), pe);
		}

		// correct start and end hours
		startDT = getFirstValidStartDate(startDT, holidays, weekendDays, startHour, endHour);
		endDT = getLastValidEndDate(endDT, holidays, weekendDays, startHour, endHour);
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Calculated start >>%s<< and end >>%s<< with start hours >>%s<< and end hours >>%s<<",
					startDT, endDT, startHour, endHour));
		}
		// Length of one full working day, for example 09:00 to 17:00 gives 28,800 seconds.
		final long workingTimePerDay = Seconds.secondsBetween(startHour, endHour).getSeconds(); // this is in seconds
		// so we get the number of seconds
		if (startDT.isAfter(endDT)) {
			LOG.warn(String.format("Calculated start date >>%s<< is after calculated end date >>%s<<", startDT, endDT));
			return SILValueFactory.number(0);
		} else {
			if (startDT.toLocalDate().equals(endDT.toLocalDate())) {
				// start and end dates are in the same day so return their sub
				if (LOG.isDebugEnabled()) {
					LOG.debug("Start and end dates are in the same day.");
				}
				// Same-day case: plain difference between the two times. For example, 10:00 to
				// 12:30 gives 9,000 s, which is 2.5 hours.
				return SILValueFactory.number(1.0 * Seconds.secondsBetween(startDT, endDT).getSeconds() / SECOUNDS_IN_HOUR);
			} else {
				// so we'll have to calculate with days between
				final Set<LocalDate> nonWorkingDays = getNonWorkingDays(startDT.toLocalDate(), endDT.toLocalDate(), holidays,
						weekendDays);
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Non-working days are: %s", nonWorkingDays));
				}
				// Subtracting 1 leaves only the days strictly between start and end. For example,
				// Monday to Thursday gives 3 - 1 = 2, which are Tuesday and Wednesday.
				int daysBetween = Days.daysBetween(startDT.toLocalDate(), endDT.toLocalDate()).getDays() - 1;
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Days between including non-working: %s", daysBetween));
				}
				daysBetween -= nonWorkingDays.size();
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Working days between start and end: %s", daysBetween));
				}
				// Full days plus the rest of the first day plus the start of the last day. For
				// example, with 09:00–17:00, Monday 15:00 to Thursday 11:00 and no days off:
				// 2*28,800 + 7,200 + 7,200 = 72,000 s, which is 20 hours.
				long totalTime = workingTimePerDay * daysBetween;
				totalTime += Seconds.secondsBetween(startDT.toLocalTime(), endHour).getSeconds();
				totalTime += Seconds.secondsBetween(startHour, endDT.toLocalTime()).getSeconds();
				return SILValueFactory.number(1.0 * totalTime / SECOUNDS_IN_HOUR);
			}
		}
	}

	private List<Calendar> getHolidays(final List<MutableDate> list) {
		if ((list == null) || list.isEmpty()) {
			return new ArrayList<Calendar>();
		}
		final List<Calendar> result = new ArrayList<Calendar>(list.size());
		for (MutableDate time : list) {
			result.add(time.getValue());
		}
		return result;
	}

	private Set<LocalDate> getNonWorkingDays(final LocalDate startDate, final LocalDate endDate,
			final List<LocalDate> holidays,
			final int[] weekendDays) {

		final Set<LocalDate> nwDays = new HashSet<LocalDate>();
		// first add the weekends
		if (weekendDays != null) {
			for (final int weekendDay : weekendDays) {
				LocalDate wd = getNextWeekendDay(startDate, weekendDay);
				// The end date is excluded. The set removes duplicates, so a holiday falling on a
				// weekend day is subtracted only once.
				while (wd.isBefore(endDate)) {
					nwDays.add(wd);
					wd = wd.plusWeeks(1);
				}
			}
		}
		// add holidays
		for (final LocalDate holiday : holidays) {
			// Holidays on the start or end day themselves are not counted, matching the
			// strictly-between day count.
			if (holiday.isAfter(startDate) && holiday.isBefore(endDate)) {
				nwDays.add(holiday);
			}
		}
		return nwDays;
	}

	private LocalDate getNextWeekendDay(final LocalDate startDate, final int weekendDay) {
		// this returns the next weekend date since startDate
		final LocalDate we = startDate.withDayOfWeek(weekendDay);
		return we.isBefore(startDate) ? we.plusWeeks(1) : we;
	}

	/**
	 * Before opening, the start moves to opening time on the same day. After closing, or on a
	 * non-working day, it moves to opening time on the next day. The loop then skips forward past
	 * further non-working days.
	 */
	private DateTime getFirstValidStartDate(final DateTime start, final List<LocalDate> holidays, final int[] weekendDays,
			final LocalTime startWorkingHour,
			final LocalTime endWorkingHour) {
		DateTime s = start;
		if (s.toLocalTime().isBefore(startWorkingHour)) {
			s = s.withFields(startWorkingHour);
		} else if (s.toLocalTime().isAfter(endWorkingHour)) {
			s = s.withFields(startWorkingHour).plusDays(1);
		} else if (!isWorkingDay(s.toLocalDate(), weekendDays, holidays)) {
			s = s.withFields(startWorkingHour).plusDays(1);
		}
		// if the found start date is not a work day move until we got one
		while (!isWorkingDay(s.toLocalDate(), weekendDays, holidays)) {
			s = s.plusDays(1);
		}
		return s;
	}

	/**
	 * Mirror of getFirstValidStartDate. The end is pulled back to closing time on the same or
	 * previous day, then moved back past non-working days.
	 */
	private DateTime getLastValidEndDate(final DateTime end, final List<LocalDate> holidays, final int[] weekendDays,
			final LocalTime startWorkingHour,
			final LocalTime endWorkingHour) {
		DateTime e = end;
		if (e.toLocalTime().isBefore(startWorkingHour)) {
			e = e.withFields(endWorkingHour).minusDays(1);
		} else if (e.toLocalTime().isAfter(endWorkingHour)) {
			e = e.withFields(endWorkingHour);
		} else if (!isWorkingDay(e.toLocalDate(), weekendDays, holidays)) {
			e = e.withFields(endWorkingHour).minusDays(1);
		}
		// if the found end date is not a work day move until we got one
		while (!isWorkingDay(e.toLocalDate(), weekendDays, holidays)) {
			e = e.minusDays(1);
		}
		return e;
	}

	@Override
	public String getParams() {
		return "(startDate, endDate, startWorkingHour, endWorkingHour, weekendDays, holidays)";
	}

	private boolean checkInput(final Calendar startDate, final Calendar endDate, final String startWorkingHour,
			final String endWorkingHour) {
		if (startDate == null) {
			LOG.error("Start date is empty!");
			return false;
		}
		if (endDate == null) {
			LOG.error("End date is empty!");
			return false;
		}
		if (endDate.before(startDate)) {
			LOG.error("Start date must be before end date!");
			return false;
		}
		if (startWorkingHour == null) {
			LOG.error("Start working hour is empty!");
			return false;
		}
		if (endWorkingHour == null) {
			LOG.error("End working hour is empty!");
			return false;
		}
		return true;
	}

	private int[] getWeekendDays(final List<MutableDouble> wd) {
		final int[] ret = new int[wd.size()];
		int i = 0;
		for (final MutableDouble v : wd) {
			int newWd = (int) v.getValue() - 1;
			if (newWd == 0) {
				newWd = 7;
			}
			ret[i] = newWd;
			i++;
		}
		Arrays.sort(ret);
		return ret;
	}

	private LocalTime getTime(final String hour, final TimeZone tz) throws ParseException {
		final SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		f.setTimeZone(tz);
		final Date d = f.parse(hour);
		return LocalTime.fromDateFields(d);
	}

	private boolean isWorkingDay(final LocalDate day, final int[] weekend, final List<LocalDate> holidays) {
		// Joda numbers weekdays with Monday as 1 and Sunday as 7, the same form getWeekendDays
		// produces.
		return (Arrays.binarySearch(weekend, day.getDayOfWeek()) < 0) && !holidays.contains(day);
	}
}
