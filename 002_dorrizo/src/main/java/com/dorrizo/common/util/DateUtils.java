package com.dorrizo.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for DateTime operations
 * 
 * Methods do not change the input date.
 *
 */
public class DateUtils {
	private static final Log LOG = LogFactory.getLog(DateUtils.class);

	/** ISO 8601 date format with a literal 'Z' suffix */
	public static final String C_ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/** ISO 8601 like date format without seconds */
	public static final String C_INTERVAL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";

	/** Standard date and time format */
	public static final String C_STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Standard date and time format including milliseconds */
	public static final String C_STANDARD_DATE_MILLIS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String C_STANDARD_DAY_FORMAT = "yyyy-MM-dd";

	/** Date and time format without seconds */
	public static final String C_NONLOCAL_DAY_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * Short date pattern used for labeling operations
	 */
	public static final String C_SHORTDAYLABEL_FORMAT = "MM-dd";
	
	public static final String C_DATE_FORMAT_YYYYMMDD_HHMMSS = "yyyy-MM-dd HH:mm:ss";
	public static final String C_DATE_FORMAT_YYYYMMDD_HHMM = "yyyy-MM-dd HH:mm";
	public static final String C_DATE_FORMAT_YYYYMMDD = "yyyy-MM-dd";
	public static final String C_DATE_SHORT_FORMAT_YYYYMMDD = "yyyyMMdd";
	/**
	 * Default time format.
	 */
	public static final String C_SHORTTIMELABEL_FORMAT ="HH:mm";
	public static final String C_DATE_FORMAT_YYYYMMDDHHMMSSMMM = "yyyyMMddHHmmssSSS";
	public static final String C_DATE_FORMAT_DDMMYYYY_HHMMSS = "dd/MM/yyyy HH:mm:ss";
	public static final String C_DATE_SHORT_FORMAT_DDMMYYYY = "dd/MM/yyyy";

	/**
	 * Fixed at 86,400,000 ms, so a calendar day that crosses a daylight saving change is not this
	 * long.
	 */
	private static final long NOMILLISINDAY = TimeUnit.DAYS.toMillis(1);

	private DateUtils() {
	}

	/**
	 * Return the number of milliseconds between two dates
	 * 
	 * @param firstDate
	 * @param secondDate
	 */
	public static long getMillisBetween(Calendar firstDate, Calendar secondDate) {
		// add also the timezone offset
		long time1 = firstDate.getTimeInMillis();
		long time2 = secondDate.getTimeInMillis();

		int offset1 = firstDate.getTimeZone().getOffset(time1);
		int offset2 = secondDate.getTimeZone().getOffset(time2);

		// The result is the difference in wall-clock time, not elapsed time. Example: the same
		// instant held in a UTC calendar and in a UTC+2 calendar gives 7,200,000.
		return (time2 - time1) + (offset2 - offset1);
	}

	/**
	 * Return the start of the day based on the JVM timezone
	 * 
	 * @param d
	 */
	public static Date getStartOfDay(Date d) {
		return getStartOfDay(d, TimeZone.getDefault());
	}

	/**
	 * Return the start of the day based on a certain timezone
	 * 
	 * @param d
	 * @param tz
	 */
	public static Date getStartOfDay(Date d, TimeZone tz) {
		// The start of day depends on tz, so the same instant can fall on different days in
		// different zones.
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(d.getTime());

		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);

		return cal.getTime();
	}

	/**
	 * Add days to a certain date, using the JVM's timezone
	 * 
	 * @param d
	 * @param amount
	 */
	public static Date addDays(Date d, int amount) {
		return addDays(d, TimeZone.getDefault(), amount);
	}

	/**
	 * Add days to a certain date, using the given timezone
	 * 
	 * @param d
	 * @param tz
	 * @param amount
	 */
	public static Date addDays(Date d, TimeZone tz, int amount) {
		return addTime(d, tz, 0, 0, amount, 0, 0, 0, 0);
	}

	/**
	 * Fields are added smallest first, and the order matters because adding MONTH or YEAR clamps
	 * the day of month. Example: from the 30th of a 31-day month followed by a 28-day month, +1
	 * day +1 month gives the 28th of the next month. Adding the month first would give the 1st of
	 * the month after.
	 */
	public static Date addTime(Date d, TimeZone tz, int nYears, int nMonths, int nDays, int nHours, int nMins,
			int nSecs, int nMS) {
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(d.getTime());
		// reverse order
		cal.add(Calendar.MILLISECOND, nMS);
		cal.add(Calendar.SECOND, nSecs);
		cal.add(Calendar.MINUTE, nMins);
		cal.add(Calendar.HOUR_OF_DAY, nHours);
		cal.add(Calendar.DAY_OF_MONTH, nDays);
		cal.add(Calendar.MONTH, nMonths);
		cal.add(Calendar.YEAR, nYears);
		return cal.getTime();
	}

	public static boolean isWeekendDay(Date date, TimeZone tz, int[] weekendDays) {
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(date.getTime());
		return isWeekendDay(c, weekendDays);
	}

	public static boolean isWeekendDay(Date date, int[] weekendDays) {
		return isWeekendDay(date, TimeZone.getDefault(), weekendDays);
	}

	/**
	 * weekendDays holds Calendar.DAY_OF_WEEK values (SUNDAY = 1 to SATURDAY = 7); an empty array
	 * always yields false.
	 */
	public static boolean isWeekendDay(Calendar c, int[] weekendDays) {
		int d = c.get(Calendar.DAY_OF_WEEK);
		for (int i : weekendDays) {
			if (i == d) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the start of the year
	 * 
	 * @param date
	 * @param tz
	 */
	public static Date getStartOfYear(Date date, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(date.getTime());
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c.getTime();
	}

	/**
	 * Returns the first day of the month that a day falls in
	 * 
	 * @param date
	 * @param tz
	 */
	public static Date getStartOfMonth(Date date, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz);
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c.getTime();
	}

	/**
	 * Steps back at most a week until the given first working day is reached
	 * and returns the start of that day
	 * 
	 * @param date
	 * @param tz
	 * @param firstWorkingDay
	 */
	public static Date getStartOfWeek(Date date, TimeZone tz, int firstWorkingDay) {
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(date.getTime());

		// firstWorkingDay is a Calendar.DAY_OF_WEEK value. No step is taken if the date already
		// falls on that day. A value matching no weekday leaves the result at the start of the day
		// seven days earlier.
		for (int i = 0; i < 7; i++) {
			if (c.get(Calendar.DAY_OF_WEEK) == firstWorkingDay) {
				break;
			}
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c.getTime();
	}

	/**
	 * Returns the start of the week plus seven days
	 * 
	 * @param date
	 * @param tz
	 * @param firstWorkingDay
	 */
	public static Date getEndOfWeek(Date date, TimeZone tz, int firstWorkingDay) {
		Date startOfWeek = getStartOfWeek(date, tz, firstWorkingDay);
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(startOfWeek.getTime());
		// Adds seven calendar days, so across a daylight saving change the week is 167 or 169
		// hours long. The result is the start of the next week, an exclusive end.
		c.add(Calendar.DAY_OF_WEEK, 7);
		return c.getTime();
	}

	/**
	 * Returns the start of the quarter that a day falls in
	 * 
	 * @param date
	 * @param tz
	 */
	public static Date getStartOfQuarter(Date date, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(date.getTime());
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Starting calendar for quarter is: %s", formatDate(c, C_STANDARD_DATE_FORMAT)));
		}
		// The day is set to 1 before the month so that a day such as the 31st does not roll over
		// into the following month when moved to a 30-day quarter start like April.
		c.set(Calendar.DAY_OF_MONTH, 1);

		// MONTH is zero-based (JANUARY = 0, APRIL = 3), so months 0-2, 3-5, 6-8 and 9-11 map to
		// the four quarter starts.
		int month = c.get(Calendar.MONTH);
		if (month < Calendar.APRIL ) {
			c.set(Calendar.MONTH, Calendar.JANUARY);
		} else if (month < Calendar.JULY) {
			c.set(Calendar.MONTH, Calendar.APRIL);
		} else if (month < Calendar.OCTOBER) {
			c.set(Calendar.MONTH, Calendar.JULY);
		} else {
			c.set(Calendar.MONTH, Calendar.OCTOBER);
		}

		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c.getTime();
	}

	/**
	 * Return the start of the 24H day based on the JVM timezone
	 * 
	 * @param d
	 */
	public static Date getStartOf24HDay(Date d) {
		return getStartOf24HDay(d, TimeZone.getDefault());
	}

	/**
	 * Return the start of the 24H day based on a certain timezone
	 * 
	 * @param d
	 * @param tz
	 */
	public static Date getStartOf24HDay(Date d, TimeZone tz) {
		// This "day" is a fixed 24 hour period counted from January 1 00:00 in tz, not a calendar
		// day. In a zone that moves its clocks forward one hour for summer, the boundaries then
		// fall at 01:00 local time.
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(d.getTime());

		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		// number of whole 24 hour periods since the start of the year
		int nbr24hd = (int) ((d.getTime() - cal.getTimeInMillis()) / NOMILLISINDAY);
		return addRealTime(cal.getTime(), tz, nbr24hd, 0, 0, 0, 0);
	}

	/**
	 * Add 24 hour days to a certain date, using the JVM's timezone
	 * 
	 * @param d
	 * @param amount
	 */
	public static Date add24HDays(Date d, int amount) {
		return add24HDays(d, TimeZone.getDefault(), amount);
	}

	/**
	 * Add 24 hour days to a certain date, using the given timezone
	 * 
	 * @param d
	 * @param tz
	 * @param amount
	 */
	public static Date add24HDays(Date d, TimeZone tz, int amount) {
		return addRealTime(d, tz, amount, 0, 0, 0, 0);
	}

	/**
	 * Add real time (every real calendar day is considered 24 hours)
	 * 
	 * @param d
	 * @param tz
	 * @param nDays
	 * @param nHours
	 * @param nMins
	 * @param nSecs
	 * @param nMS
	 */
	public static Date addRealTime(Date d, TimeZone tz, int nDays, int nHours, int nMins, int nSecs, int nMS) {
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(d.getTime());
		// reverse order
		cal.add(Calendar.MILLISECOND, nMS);
		cal.add(Calendar.SECOND, nSecs);
		cal.add(Calendar.MINUTE, nMins);
		// Days are converted to hours, so each day is exactly 24 hours whatever the daylight
		// saving changes. nDays * 24 + nHours is int arithmetic and overflows beyond about 89
		// million days.
		cal.add(Calendar.HOUR_OF_DAY, nDays * 24 + nHours);
		return cal.getTime();
	}

	/**
	 * Parses an ISO 8601 date into milliseconds, returning -1 for a null date
	 * 
	 * @param isoDate
	 * @param reportEx
	 */
	public static long parseIso8601Date(String isoDate, boolean reportEx) {
		if (isoDate != null) {
			// Input in C_INTERVAL_DATE_FORMAT has its 'Z' at index 16, right after HH:mm. ":00"
			// seconds are inserted there so the string is a complete xsd:dateTime. A string that
			// already has seconds has ':' at index 16 and is left unchanged.
			if (isoDate.length() > 16 && isoDate.charAt(16) != ':') {
				StringBuilder sb = new StringBuilder(isoDate);
				sb.insert(16, ":00");
				isoDate = sb.toString();
			}
			try {
				// Only DatatypeConfigurationException maps to -1. A malformed string propagates
				// the IllegalArgumentException thrown by newXMLGregorianCalendar.
				XMLGregorianCalendar gc = DatatypeFactory.newInstance().newXMLGregorianCalendar(isoDate);
				return gc.toGregorianCalendar().getTimeInMillis();
			} catch (DatatypeConfigurationException ex) {
				if (reportEx) {
					LOG.error("Exception while parsing date " + isoDate, ex);
				}
				return -1L;
			}
		}
		return -1L;
	}

	public static long parseIso8601Date(String isoDate) {
		return parseIso8601Date(isoDate, true);
	}

	public static Date getDate(String isoDate) {
		long time = parseIso8601Date(isoDate);
		// Any time at or before the epoch, including the -1 failure value, is treated as invalid
		// and yields null.
		if (time > 0) {
			return new Date(time);
		} else {
			LOG.error("Invalid time interval received");
			return null;
		}
	}

	// Formatting helpers
	public static String formatDate(Calendar cal, String format) {
		return formatDate(cal.getTime(), Locale.getDefault(), cal.getTimeZone(), format);
	}

	public static String formatDate(Calendar cal, Locale locale, String format) {
		return formatDate(cal.getTime(), locale, cal.getTimeZone(), format);
	}

	public static String formatDate(Calendar cal, TimeZone tz, String format) {
		return formatDate(cal.getTime(), Locale.getDefault(), tz, format);
	}

	public static String formatDate(Calendar cal, Locale locale, TimeZone tz, String format) {
		return formatDate(cal.getTime(), locale, tz, format);
	}

	public static String formatDate(Date date, String format) {
		return formatDate(date, Locale.getDefault(), TimeZone.getDefault(), format);
	}

	public static String formatDate(Date date, TimeZone tz, String format) {
		return formatDate(date, Locale.getDefault(), tz, format);
	}

	public static String formatDate(Date date, Locale locale, TimeZone tz, String format) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe.
		DateFormat fmt = new SimpleDateFormat(format, locale);
		fmt.setTimeZone(tz);
		return fmt.format(date);
	}

	/**
	 * Parses a date with the given format, returning null on failure
	 * 
	 * @param str
	 * @param format
	 * @param locale
	 * @param tz
	 * @param reportEx
	 */
	public static Date parseDate(String str, String format, Locale locale, TimeZone tz, boolean reportEx) {
		try {
			// The formatter is lenient, so out-of-range fields roll over instead of failing, and
			// parse(String) ignores text after the matched pattern. Only ParseException is caught.
			DateFormat fmt = new SimpleDateFormat(format, locale);
			fmt.setTimeZone(tz);
			return fmt.parse(str);
		} catch (ParseException ex) {
			if (reportEx) {
				String msg = String.format("Parsing of the date failed [could not apply format %s for date string >>%s<<]", format, str);
				LOG.error(msg);
			}
			return null;
		}
	}

	public static Date parseDate(String str, String format, Locale locale, TimeZone tz) {
		return parseDate(str, format, locale, tz, true);
	}

	public static Date parseDate(String str, String format, TimeZone tz) {
		return parseDate(str, format, Locale.getDefault(), tz);
	}
	
	public static Date parseDate(String str, String format) {
		return parseDate(str, format, Locale.getDefault(), TimeZone.getDefault());
	}

	/**
	 * Converts a date image to a calendar in the time-zone given by the image.
	 * If the image does not contain a reference to the timezone, then the JVM's default time-zone is assumed 
	 * 
	 * Print format:
	 * <ul>
	 *  <li>[date]['T'hh':'mm':'ss'.'sss]['Z'[UTCD]] [date] == yyyy-mm-dd, hh == 0..23, mm == 0..59 </li>
	 *  <li>UTCD == +hh[:mm]</li>
	 * </ul>
	 * 
	 * @param    image  a String containing the time and date image to convert
	 * @return   the calendar corresponding to the image, or null for a null image
	 */
	public static Calendar fromStringImage(String image) {
		Date ret=null;
		
		image=StringUtils.trim(image);
		if ( image==null ) return null;

		String dateStr=image;
		TimeZone tz=TimeZone.getDefault();
		
    	// A 'Z' at index 0 is not taken as a zone marker. Text after 'Z', such as "+02:00",
    	// becomes the ID "GMT+02:00"; TimeZone.getTimeZone gives GMT for an unrecognized ID.
    	final int zpos=image.indexOf('Z');
        if(zpos>0){
        	if(zpos<image.length()-1){//time zone has been provided 
	        	final String tzoffstr=image.substring(zpos+1);
	        	tz=TimeZone.getTimeZone("GMT"+tzoffstr);
        	} else {
        		tz=TimeZone.getTimeZone("UTC");
        	}
        	dateStr=image.substring(0, zpos);
        }
        dateStr=dateStr.replace('T', ' ');
           
        
        //dissect parameters
    	if( dateStr.length()>C_STANDARD_DATE_FORMAT.length() ) {
    		ret=parseDate (dateStr, C_STANDARD_DATE_MILLIS_FORMAT,  tz);
        }
    	if( ret==null && dateStr.length()>C_STANDARD_DAY_FORMAT.length()  ) {
    		ret=parseDate (dateStr, C_STANDARD_DATE_FORMAT,  tz);
        }
    	if( ret==null ) {
    		ret=parseDate (dateStr, C_STANDARD_DAY_FORMAT,  tz);
    	}
    	if(ret!=null){
            // The returned calendar keeps the zone taken from the image, so later field reads are
            // in that zone.
            Calendar c=Calendar.getInstance(tz);
    		c.setTime(ret);
    		return c;
    	} else {
    		String msg= String.format("Cannot convert STRING >>%s<< to DATE", image);
    		LOG.error(msg);
    		// Thrown only after all three patterns fail; a null image returns null instead.
    		throw new IllegalArgumentException(msg);
    	}
	}
	
}
