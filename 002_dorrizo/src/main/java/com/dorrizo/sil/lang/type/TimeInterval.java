/*
 * Holds a duration as whole seconds, built from text such as "1w 2d 3h" or from milliseconds. It
 * reports the duration as milliseconds, as week/day/hour/minute/second components, and in the same
 * text form. The static helpers return new instances, or null when an operand is null. Ordering,
 * equality and hashing all rest on the seconds total.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.StringUtils;

import java.util.Calendar;
import java.util.StringTokenizer;

public class TimeInterval implements Comparable<TimeInterval> {

	private long seconds;
	
	private static final int SECONDS_IN_MINUTE = 60;
	
	private static final int MINUTES_IN_HOUR = 60;
	
	private static final int HOURS_IN_DAY = 24;
	
	private static final int DAYS_IN_WEEK = 7;
	
	private static final long SEX_IN_WEEK = SECONDS_IN_MINUTE
			* MINUTES_IN_HOUR * HOURS_IN_DAY * DAYS_IN_WEEK;
	
	private static final long SEX_IN_DAY = SECONDS_IN_MINUTE
			* MINUTES_IN_HOUR * HOURS_IN_DAY;

	private static final long SEX_IN_HOUR = SECONDS_IN_MINUTE
			* MINUTES_IN_HOUR;
	
	private static final long SEX_IN_MINUTE = SECONDS_IN_MINUTE;
	
	public TimeInterval() {
		seconds = 0;
	}

	/**
	 * Each whitespace-separated token must end in w, d, h, m or s and may hold a fraction;
	 * repeated units add up. Any other token throws IntervalParseException, and input that trims
	 * to null gives zero.
	 */
	public TimeInterval(String s) throws IntervalParseException {
		s = StringUtils.trim(s);
		if(s == null) {
			seconds = 0;
			return;
		}

		StringTokenizer stok = new StringTokenizer(s);
		
		double week = 0.0;
		double day = 0.0;
		double hour = 0.0;
		double minute = 0.0;
		double second = 0.0;
		
		while(stok.hasMoreTokens()) {
			String current = stok.nextToken();
			try {
				if(current.endsWith("w")) {
					current = current.substring(0, current.length() - 1);
					week += Double.parseDouble(current);
				} else if(current.endsWith("d")) {
					current = current.substring(0, current.length() - 1);
					day += Double.parseDouble(current);
				} else if(current.endsWith("h")) {
					current = current.substring(0, current.length() - 1);
					hour += Double.parseDouble(current);
				} else if(current.endsWith("m")) {
					current = current.substring(0, current.length() - 1);
					minute += Double.parseDouble(current);
				} else if(current.endsWith("s")) {
					current = current.substring(0, current.length() - 1);
					second += Double.parseDouble(current);
				} else {
					throw new IntervalParseException(String.format("Cannot parse time interval from %s", s));
					
				}
			} catch (NumberFormatException e) {
				throw new IntervalParseException(String.format("Cannot parse time interval from %s", s));
			}
		}
		
		// Each compound addition truncates toward zero as it goes: "1.5h 30m" gives 0 + 1800 +
		// 5400 = 7200 seconds.
		seconds = 0;
		
		seconds += second;
		seconds += minute * SEX_IN_MINUTE;
		seconds += hour * SEX_IN_HOUR;
		seconds += day * SEX_IN_DAY;
		seconds += week * SEX_IN_WEEK;
	}
	
	public TimeInterval(long millis) {
		// Integer division drops sub-second parts, so 1999 ms becomes 1 second.
		seconds = millis / 1000;
	}

	public static TimeInterval add(TimeInterval t1, TimeInterval t2) {
		if(t1 == null || t2 == null) {
			return null;
		}
		TimeInterval t = new TimeInterval();
		t.seconds = t1.seconds + t2.seconds;
		
		return t;
	}
	
	public static Calendar addInCalendar(Calendar c, TimeInterval timeInterval) {
		if(c == null || timeInterval == null) {
			return null;
		}
		
		// The clone leaves the caller's calendar unchanged. Weeks and days are added together as
		// days, then hours, minutes and seconds.
		Calendar ccl = (Calendar) c.clone();
		
		ccl.add(Calendar.DAY_OF_MONTH, timeInterval.getWeek() * DAYS_IN_WEEK + timeInterval.getDay());
		ccl.add(Calendar.HOUR, timeInterval.getHour());
		ccl.add(Calendar.MINUTE, timeInterval.getMinute());
		ccl.add(Calendar.SECOND, timeInterval.getSecond());
		
		return ccl;
	}
	
	public static TimeInterval substract(TimeInterval t1, TimeInterval t2) {
		if(t1 == null || t2 == null) {
			return null;
		}
		TimeInterval t = new TimeInterval();
		t.seconds = t1.seconds - t2.seconds;
		
		return t;
	}
	
	public static Calendar substractFromCalendar(Calendar c, TimeInterval timeInterval) {
		// Negating first makes every component zero or negative, so the same addition moves the
		// calendar back.
		return addInCalendar(c, negate(timeInterval));
	}
	
	public static TimeInterval negate(TimeInterval t) {
		if(t == null) {
			return null;
		}
		TimeInterval t2 = new TimeInterval();
		t2.seconds = -t.seconds;

		return t2;
	}
	
	public static TimeInterval multiply(TimeInterval t1, double factor) {
		if(t1 == null) {
			return null;
		}
		TimeInterval t = new TimeInterval();
		// Truncates toward zero: 100 seconds times 1.5 gives 150, and times 0.333 gives 33.
		t.seconds = (long) (t1.seconds * factor);
		
		return t;
	}
	
	public static TimeInterval divide(TimeInterval t1, double divisor) {
		if(t1 == null) {
			return null;
		}
		TimeInterval t = new TimeInterval();
		// The division is done in double, so a zero divisor gives an infinite or NaN quotient. The
		// long cast turns that into Long.MAX_VALUE, Long.MIN_VALUE or 0.
		t.seconds = (long) (t1.seconds / divisor);
		
		return t;
	}
	
	public long toMillis() {
		return seconds * 1000L;
	}
	
	/**
	 * Components peel off from largest to smallest, each from what the larger units leave: 694861
	 * seconds is 1w 1d 1h 1m 1s. A negative total gives components that are zero or negative.
	 */
	public int getWeek() {
		return (int) (seconds / SEX_IN_WEEK);
	}
	
	public int getDay() {
		long remSecs = seconds - getWeek() * SEX_IN_WEEK;
		return (int) (remSecs / SEX_IN_DAY);
	}
	
	public int getHour() {
		long remSecs = seconds - getWeek() * SEX_IN_WEEK  
				- getDay() * SEX_IN_DAY;
		return (int) (remSecs / SEX_IN_HOUR);
	}
	
	public int getMinute() {
		long remSecs = seconds - getWeek() * SEX_IN_WEEK  
				- getDay() * SEX_IN_DAY - getHour() * SEX_IN_HOUR;
		return (int) (remSecs / SEX_IN_MINUTE);
	}
	
	public int getSecond() {
		return (int) (seconds - getWeek() * SEX_IN_WEEK  
				- getDay() * SEX_IN_DAY - getHour() * SEX_IN_HOUR - getMinute() * SEX_IN_MINUTE);
	}
	
	/**
	 * Zero components are skipped. Each remaining component is followed by a space, which the
	 * final deleteCharAt trims off. An all-zero interval prints as "0d".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		int week = getWeek();
		int day = getDay();
		int hour = getHour();
		int minute = getMinute();
		int second = getSecond();

		if(week != 0) {
			sb.append(Integer.toString(week)).append("w ");
		}
		if(day != 0) {
			sb.append(Integer.toString(day)).append("d ");
		}
		if(hour != 0) {
			sb.append(Integer.toString(hour)).append("h ");
		}
		if(minute != 0) {
			sb.append(Integer.toString(minute)).append("m ");
		}
		if(second != 0) {
			sb.append(Integer.toString(second)).append("s ");
		}
		if(sb.length() == 0) {
			sb.append("0d ");
		}
		
		return sb.deleteCharAt(sb.length() - 1).toString();
	}

	@Override
	public int compareTo(TimeInterval t) {
		return Long.compare(this.seconds, t.seconds);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimeInterval
				&& this.compareTo((TimeInterval)obj) == 0;
	}
	
	@Override
	public int hashCode() {
		// Equal totals give equal hashes; the remainder stays in int range and is negative for
		// negative totals.
		return (int) (seconds % (Integer.MAX_VALUE - 1));
	}
	
}
