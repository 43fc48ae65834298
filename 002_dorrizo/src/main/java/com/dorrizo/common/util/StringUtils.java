package com.dorrizo.common.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * String related functions.
 */
public class StringUtils {
    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog (StringUtils.class);

    /**
     * Non-instantiable.
     */
    private StringUtils () {
    }

    /**
     * This is a null-safe trim operator. Returning null instead of "" if all contents was trimmed.
     *
     * @param str The string to trim.
     * @param nullify If true, anything that is "" after trimming will return as null. Otherwise, the
     * trimmed string is returned as is.
     *
     * @return The modified string.
     */
    public static String trim (String str, boolean nullify) {
        // String.trim strips every char up to and including space, so with nullify an input like
        // "\t\n" also comes back as null.
        String ret;

        if (str == null) {
            ret = null;
        } else {
            ret = str.trim ();

            if (nullify && ("".equals (ret))) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * This is a null-safe trim operator. Returning null instead of "" if all contents was trimmed.
     *
     * @param str The string to trim.
     *
     * @return The modified string.
     */
    public static String trim (String str) {
        // Nullify is on, so callers get null rather than "" for blank input.
        return trim (str, true);
    }

    /**
     * Chops the given string to maximum desired length.
     *
     * @param str The original string.
     * @param trim If the string must be trimmed first (a blank string then becomes null).
     * @param maxLength The maximum length desired.
     *
     * @return The chopped string, or null if null was passed (or a blank string was trimmed).
     */
    public static String chop (String str, boolean trim, int maxLength) {
        if (trim) {
            str = StringUtils.trim (str, true);
        }

        // Checked after trimming because a blank string becomes null when trimmed. maxLength must
        // not be negative, or substring throws; zero yields "" for any non-null input.
        if (str == null) {
            return null;
        }

        // Example: chop("  abcdef ", true, 3) trims to "abcdef" and returns "abc".
        if (str.length () > maxLength) {
            return str.substring (0, maxLength);
        } else {
            return str;
        }
    }

    /**
     * Chops the given string to maximum desired length.
     * <p>
     * The string is trimmed before chopping.
     *
     * @param str The original string.
     * @param maxLength The maximum length desired.
     *
     * @return The chopped string, or null if null was passed or the string was blank.
     */
    public static String chop (String str, int maxLength) {
        return chop (str, true, maxLength);
    }

    /**
     * Builds an int from a String value.
     *
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The integer value.
     */
    public static int intValue (String str, int defaultValue) {
        return intValue (Locale.getDefault (), str, defaultValue);
    }

    /**
     * Builds an int from a String value.
     *
     * @param locale A locale.
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The integer value.
     */
    public static int intValue (Locale locale, String str, int defaultValue) {
        int ret;

        // Null or blank input goes straight to the default without any parsing.
        String s = trim (str);

        if (s != null) {
            try {
                // A new format is built per call because NumberFormat instances are not
                // thread-safe. The integer instance stops at the decimal separator and parse
                // ignores trailing text, so in Locale.US "3.7" gives 3, "12abc" gives 12 and
                // "1,234" gives 1234.
                NumberFormat fmt = NumberFormat.getIntegerInstance (locale);
                Number n = fmt.parse (s);

                if ((n.longValue () < Integer.MIN_VALUE) || (n.longValue () > Integer.MAX_VALUE)) {
                    throw new ParseException (s, 0);
                }

                ret = n.intValue ();
            } catch (ParseException ex) {
                // Logs the untrimmed input between markers so surrounding whitespace stays
                // visible.
                LOG.debug (String.format ("Value >>%s<< is not an integer. Reverting to default :%d", str, defaultValue));
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * Builds a long from a String value.
     *
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The long value.
     */
    public static long longValue (String str, long defaultValue) {
        return longValue (Locale.getDefault (), str, defaultValue);
    }

    /**
     * Builds a long from a String value.
     *
     * @param locale A locale.
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The long value.
     */
    public static long longValue (Locale locale, String str, long defaultValue) {
        long ret;

        String s = trim (str);

        if (s != null) {
            try {
                // The general instance accepts fractions and longValue truncates toward zero, so
                // "3.7" gives 3 and "-3.7" gives -3 in Locale.US.
                NumberFormat fmt = NumberFormat.getInstance (locale);
                ret = fmt.parse (s).longValue ();
            } catch (ParseException ex) {
                LOG.debug (String.format ("Value >>%s<< is not a long. Reverting to default :%d", str, defaultValue));
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * Builds a double from a String value.
     *
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The double value.
     */
    public static double doubleValue (String str, double defaultValue) {
        return doubleValue (Locale.getDefault (), str, defaultValue);
    }

    /**
     * Builds a double from a String value.
     *
     * @param locale A locale.
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The double value.
     */
    public static double doubleValue (Locale locale, String str, double defaultValue) {
        double ret;

        String s = trim (str);

        if (s != null) {
            try {
                // Grouping and decimal separators follow the locale: "1.234,5" gives 1234.5 under
                // Locale.GERMANY.
                NumberFormat fmt = NumberFormat.getNumberInstance (locale);
                ret = fmt.parse (s).doubleValue ();
            } catch (ParseException ex) {
                LOG.debug (String.format ("Value >>%s<< is not a double. Reverting to default :%f", str, defaultValue));
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * Builds a date from a String value.
     *
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The date value.
     *
     * @see #dateValue(java.util.Locale, java.lang.String, java.util.Date)
     */
    public static Date dateValue (String str, Date defaultValue) {
        return dateValue (Locale.getDefault (), str, defaultValue);
    }

    /**
     * Builds a date from a String value.
     *
     * @param locale A locale.
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The date value.
     */
    public static Date dateValue (Locale locale, String str, Date defaultValue) {
        Date ret;

        String s = trim (str);

        if (s != null) {
            try {
                // Only the locale's SHORT date style is accepted. A new DateFormat is built per
                // call since instances are not thread-safe.
                DateFormat fmt = DateFormat.getDateInstance (DateFormat.SHORT, locale);
                ret = fmt.parse (s);
            } catch (ParseException ex) {
                LOG.debug (String.format ("Value >>%s<< is not a date. Reverting to default :%s", str, defaultValue));
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * Builds a date/time from a String value.
     *
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The date/time value.
     *
     * @see #dateTimeValue(java.util.Locale, java.lang.String, java.util.Date)
     */
    public static Date dateTimeValue (String str, Date defaultValue) {
        return dateTimeValue (Locale.getDefault (), str, defaultValue);
    }

    /**
     * Builds a date/time from a String value.
     *
     * @param locale A locale.
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The date/time value.
     */
    public static Date dateTimeValue (Locale locale, String str, Date defaultValue) {
        Date ret;

        String s = trim (str);

        if (s != null) {
            try {
                // Both the date and time parts must be present in the locale's short forms; a date
                // alone fails and falls back to the default.
                DateFormat fmt = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT, locale);
                ret = fmt.parse (s);
            } catch (ParseException ex) {
                LOG.debug (String.format ("Value >>%s<< is not a date. Reverting to default :%s", str, defaultValue));
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * Builds a time from a String value.
     *
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The time value.
     *
     * @see #timeValue(java.util.Locale, java.lang.String, java.util.Date)
     */
    public static Date timeValue (String str, Date defaultValue) {
        return timeValue (Locale.getDefault (), str, defaultValue);
    }

    /**
     * Builds a time from a String value.
     *
     * @param locale A locale.
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The time value.
     */
    public static Date timeValue (Locale locale, String str, Date defaultValue) {
        Date ret;

        String s = trim (str);

        if (s != null) {
            try {
                // Only the time of day comes from the input; the date part of the result comes
                // from the format's own defaults.
                DateFormat fmt = DateFormat.getTimeInstance (DateFormat.SHORT, locale);
                ret = fmt.parse (s);
            } catch (ParseException ex) {
                LOG.debug (String.format ("Value >>%s<< is not a date. Reverting to default :%s", str, defaultValue));
                ret = defaultValue;
            }
        } else {
            ret = defaultValue;
        }

        return ret;
    }

    /**
     * These values represent all constant boolean values.
     */
    private static final Map<String, Boolean> bValues;

    /**
     * static initializer.
     */
    static {
        // Keys are stored lower-cased and boolValue lower-cases its input, so matching is
        // case-insensitive. LOG must stay declared above this block, because registerBoolValues
        // may log while the class is initialising.
        bValues = Collections.synchronizedMap (new HashMap<String, Boolean> ());

        registerBoolValues ("1", "0");
        registerBoolValues ("yes", "no");
        registerBoolValues ("y", "n");
        registerBoolValues ("true", "false");
        registerBoolValues ("t", "f");
    }

    /**
     * Registers new true/false values in this class.
     * <p>
     * If either of the values represent an already registered bool pair, then this call is aborted.
     *
     * @param trueV The value for True.
     * @param falseV The value for False.
     */
    public static void registerBoolValues (String trueV, String falseV) {
        // The whole check-then-put runs under the map's own lock, so two callers cannot each store
        // half of overlapping pairs. The synchronized map alone only guards single calls.
        synchronized (bValues) {
            trueV = trueV.toLowerCase ();
            falseV = falseV.toLowerCase ();

            // Accepted or rejected as a pair: if either word is already taken, neither is stored.
            // For example, registerBoolValues("si", "no") changes nothing because "no" exists.
            // Null arguments throw at toLowerCase.
            if ((bValues.get (trueV) == null) && (bValues.get (falseV) == null)) {
                bValues.put (trueV, Boolean.TRUE);
                bValues.put (falseV, Boolean.FALSE);
            } else {
                LOG.debug (String.format ("Values >>%s/%s<< were not registered as a boolean.", trueV, falseV));
            }
        }
    }

    /**
     * Builds a boolean from a String value.
     *
     * @param str The string to parse.
     * @param defaultValue The default value to use if the String cannot be parsed successfully.
     *
     * @return The boolean value.
     */
    public static boolean boolValue (String str, boolean defaultValue) {
        Boolean ret;

        String s = trim (str);

        if (s != null) {
            // Lower-cased to match the stored keys, so "YES" and "Yes" both give true.
            s = s.toLowerCase ();
            ret = bValues.get (s);

            if (ret == null) {
                ret = defaultValue;
                LOG.debug (String.format ("Value >>%s<< is not a bool. Reverting to default :%b", str, defaultValue));
            }
        } else {
            ret = defaultValue;
        }

        return ret.booleanValue ();
    }

    /**
     * Multiplies the given char a given number of times.
     *
     * @param ch The char to multiply.
     * @param no The number of times the char should be included in the result.
     *
     * @return The desired string.
     */
    public static String multiply (char ch, int no) {
        StringBuilder sb = new StringBuilder ();

        // No appends happen when no is zero or negative, giving "".
        for (int i = 0; i < no; i++) {
            sb.append (ch);
        }

        return sb.toString ();
    }

    /**
     * left pad the given string with spaces until it reach the desired length.
     *
     * @param str the string to left pad.
     * @param length the desired length.
     *
     * @return a left padded string. In case of error (probably an invalid length) returns null.
     */
    public static String leftPad (String str, int length) {
        return leftPad (str, length, true);
    }

    /**
     * left pad the given string with spaces until it reach the desired length.
     *
     * @param str the string to left pad.
     * @param length the desired length.
     * @param chop if true, will chop the given string to contain only the <b>first</b> length chars.
     *
     * @return a left padded string. In case of error (probably an invalid length) returns null.
     */
    public static String leftPad (String str, int length, boolean chop) {
        String ret;

        if (str == null) {
            ret = null;
        } else if (length <= 0) {
            LOG.error ("error padding string (left). invalid length.");
            ret = null;
        } else {
            // With chop the input is also trimmed. For example, leftPad("  ab ", 4) gives "  ab",
            // not " ab ".
            if (chop) {
                str = StringUtils.chop (str, length);

                // chop trims a blank string to null
                if (str == null) {
                    str = "";
                }
            }

            StringBuilder sb = new StringBuilder ();
            // Without chop, a string longer than length gives a negative count, so no padding is
            // added and the string comes back whole.
            sb.append (multiply (' ', length - str.length ()));
            sb.append (str);
            ret = sb.toString ();
        }

        return ret;
    }

    /**
     * right pad the given string with spaces until it reach the desired length.
     *
     * @param str the string to right pad.
     * @param length the desired length.
     *
     * @return a right padded string. In case of error (probably an invalid length) returns null.
     */
    public static String rightPad (String str, int length) {
        return rightPad (str, length, true);
    }

    /**
     * right pad the given string with spaces until it reach the desired length.
     *
     * @param str the string to right pad.
     * @param length the desired length.
     * @param chop if true, will chop the given string to contain only the <b>first</b> length chars.
     *
     * @return a right padded string. In case of error (probably an invalid length) returns null.
     */
    public static String rightPad (String str, int length, boolean chop) {
        String ret;

        if (str == null) {
            ret = null;
        } else if (length <= 0) {
            LOG.error ("error padding string (right). invalid length.");
            ret = null;
        } else {
            // Same trimming as leftPad. For example, rightPad(" ab", 4) gives "ab  ".
            if (chop) {
                str = StringUtils.chop (str, length);

                // chop trims a blank string to null
                if (str == null) {
                    str = "";
                }
            }

            StringBuilder sb = new StringBuilder ();
            sb.append (str);
            // As in leftPad, an unchopped string longer than length gets no padding and is
            // returned unchanged.
            sb.append (multiply (' ', length - str.length ()));
            ret = sb.toString ();
        }

        return ret;
    }

    /**
     * right pad the given string with spaces until it reach the desired length. Will also uppercase the resulting
     * string.
     *
     * @param str the string to right pad.
     * @param length the desired length.
     *
     * @return a right padded string. In case of error (probably an invalid length) returns null.
     */
    public static String rightPadUpperCase (String str, int length) {
        return rightPadUpperCase (str, length, true);
    }

    /**
     * right pad the given string with spaces until it reach the desired length. Will also uppercase the resulting
     * string.
     *
     * @param str the string to right pad.
     * @param length the desired length.
     * @param chop if true, will chop the given string to contain only the <b>first</b> length chars.
     *
     * @return a right padded string. In case of error (probably an invalid length) returns null.
     */
    public static String rightPadUpperCase (String str, int length, boolean chop) {
        if (str == null) {
            return null;
        }

        String padded = rightPad (str, length, chop);

        // Null here can only mean a non-positive length, since str was checked above.
        if (padded == null) {
            return null;
        }

        return padded.toUpperCase ();
    }
}
