/*
 * Checks two things. MutableLong and ObjectPair compare by their content, and DateUtils parses and
 * formats dates, always with an explicit time zone for formatting.
 */
package com.dorrizo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class ValuesAndDatesTest {

  @Test
  public void mutableLongAndObjectPairCompareByValue() {
    assertEquals(new MutableLong(5), new MutableLong(5));
    assertNotEquals(new MutableLong(5), new MutableLong(6));
    // compareTo returns exactly -1 here, not just some negative number.
    assertEquals(-1, new MutableLong(5).compareTo(new MutableLong(6)));

    // Five pairs hold two duplicates, one of them with a null locale, so the set keeps three.
    // Equality and hashing of ObjectPair therefore accept a null member.
    HashSet<ObjectPair<String, Locale>> recipients = new HashSet<ObjectPair<String, Locale>>(Arrays.asList(
        new ObjectPair<String, Locale>("a@x", Locale.UK), new ObjectPair<String, Locale>("a@x", Locale.UK),
        new ObjectPair<String, Locale>("a@x", null), new ObjectPair<String, Locale>("a@x", null),
        new ObjectPair<String, Locale>("b@x", Locale.UK)));
    assertEquals(3, recipients.size());
  }

  @Test
  public void stringImagesKeepTheirTimeZone() {
    // The +02:00 after the Z sets the calendar's zone, and 10:20:30 is read as the clock time in
    // that zone. The same instant is 08:20:30 in UTC.
    Calendar c = DateUtils.fromStringImage("2020-01-15T10:20:30Z+02:00");
    assertEquals(TimeZone.getTimeZone("GMT+02:00").getRawOffset(), c.getTimeZone().getRawOffset());
    assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
    assertEquals("2020-01-15 08:20:30", DateUtils.formatDate(c.getTime(), TimeZone.getTimeZone("UTC"), DateUtils.C_STANDARD_DATE_FORMAT));

    // With milliseconds and a bare Z, the zone is UTC.
    Calendar millis = DateUtils.fromStringImage("2020-01-15 10:20:30.250Z");
    assertEquals(250, millis.get(Calendar.MILLISECOND));
    assertEquals("UTC", millis.getTimeZone().getID());

    Calendar day = DateUtils.fromStringImage("2020-01-15");
    assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
    // A blank string gives null, while text that fits no pattern throws IllegalArgumentException.
    assertNull(DateUtils.fromStringImage("  "));
    try {
      DateUtils.fromStringImage("15.01.2020");
      fail();
    } catch (IllegalArgumentException expected) {
      // none of the three patterns matches
    }
  }

  @Test
  public void parseAndFormatRoundTripAndIsoDates() {
    TimeZone utc = TimeZone.getTimeZone("UTC");
    Date d = DateUtils.parseDate("31/12/2019 23:59:58", DateUtils.C_DATE_FORMAT_DDMMYYYY_HHMMSS, utc);
    assertEquals("2019-12-31 23:59:58", DateUtils.formatDate(d, utc, DateUtils.C_DATE_FORMAT_YYYYMMDD_HHMMSS));
    // An unparsable date gives null rather than an exception.
    assertNull(DateUtils.parseDate("not a date", DateUtils.C_STANDARD_DAY_FORMAT, utc));

    // the interval format gets its seconds added before parsing
    assertEquals(DateUtils.parseIso8601Date("2020-01-15T10:20:00Z"), DateUtils.parseIso8601Date("2020-01-15T10:20Z"));
    // A null ISO string gives -1.
    assertEquals(-1L, DateUtils.parseIso8601Date(null));
    assertNull(DateUtils.getDate("1970-01-01T00:00:00Z"));
  }
}
