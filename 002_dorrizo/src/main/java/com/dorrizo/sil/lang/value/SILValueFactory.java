/*
 * Builds SILValue instances of the fixed TypeInst types from plain Java values: booleans, dates,
 * intervals, numbers and strings, their array forms, and structs. Scalars are wrapped in the
 * matching mutable holder. Arrays are collected into a list of holders and wrapped in a
 * GenericArraySILObject, optionally with a key map from names to index arrays. Each argument-less
 * variant gives a value holding the type's null value, and several null or blank inputs fall back
 * to those variants instead of failing. The class has only static members and cannot be
 * instantiated.
 */
package com.dorrizo.sil.lang.value;

import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILValueFactory {

    private static final Log LOG = LogFactory.getLog(SILValueFactory.class);

    private SILValueFactory() {
        // Throws even when reached by reflection, so no instance can ever be created.
        throw new Error("No instances for you!");
    }

    // ---- generic value of type

    public static <T> SILValue<T> ofType(SILType<T> type) {
        // Holds the type's null value; the no-argument scalar factories below rely on this same
        // constructor.
        return new SILValue<T>(type);
    }

    public static <T> SILValue<T> ofType(SILType<T> type, T value) {
        return new SILValue<T>(type, value);
    }

    @SuppressWarnings({"unchecked"})
    public static <T> SILValue<KeyableArraySILObject<T>> ofType(ArraySILType<KeyableArraySILObject<T>, T> type, List<T> value) {
        // The list is handed to GenericArraySILObject with no key map; the next overload differs
        // only in passing keys along.
        return new SILValue<KeyableArraySILObject<T>>(type, new GenericArraySILObject(value));
    }

    @SuppressWarnings({"unchecked"})
    public static <T> SILValue<KeyableArraySILObject<T>> ofType(ArraySILType<KeyableArraySILObject<T>, T> type, List<T> value, Map<String, int[]> keys) {
        return new SILValue<KeyableArraySILObject<T>>(type, new GenericArraySILObject(value, keys));
    }

    // ---- scalar values

    public static SILValue<MutableBoolean> bool(boolean value) {
        return new SILValue<MutableBoolean>(TypeInst.BOOLEAN, new MutableBoolean(value));
    }

    public static SILValue<MutableBoolean> bool(String str) {
        // Missing or unreadable text falls back to false, which is passed as the default.
        return new SILValue<MutableBoolean>(TypeInst.BOOLEAN, new MutableBoolean(StringUtils.boolValue(str, false)));
    }

    public static SILValue<MutableBoolean> bool() {
        return new SILValue<MutableBoolean>(TypeInst.BOOLEAN);
    }

    public static SILValue<MutableDate> date(long value) {
        return new SILValue<MutableDate>(TypeInst.DATE, new MutableDate(value));
    }

    public static SILValue<MutableDate> date(Date date) {
        // A null Date becomes a null-valued date rather than an exception.
        if (date == null) {
            return date();
        }
        return new SILValue<MutableDate>(TypeInst.DATE, new MutableDate(date.getTime()));
    }

    public static SILValue<MutableDate> date(Calendar cal) {
        return new SILValue<MutableDate>(TypeInst.DATE, new MutableDate(cal));
    }

    public static SILValue<MutableDate> date(String value) {
        // Blank input, meaning the trim helper returns null, gives a null date; non-blank text the
        // date parser cannot read raises a SILException instead.
        if (StringUtils.trim(value) == null) {
            return date();
        }
        Calendar c = DateUtils.fromStringImage(value);
        if (c == null) {
            String msg = String.format("Cannot parse date from string >>%s<<", value);
            LOG.error(msg);
            throw new SILException(msg);
        }
        return date(c);
    }

    public static SILValue<MutableDate> date() {
        return new SILValue<MutableDate>(TypeInst.DATE);
    }

    public static SILValue<MutableLong> interval(long value) {
        return new SILValue<MutableLong>(TypeInst.INTERVAL, new MutableLong(value));
    }

    public static SILValue<MutableLong> interval(String value) {
        // The interval text is parsed by TimeInterval and stored as its millisecond count.
        return interval(new TimeInterval(value).toMillis());
    }

    public static SILValue<MutableLong> interval() {
        return new SILValue<MutableLong>(TypeInst.INTERVAL);
    }

    public static SILValue<MutableDouble> number(Number value) {
        // Every number is stored as a double, so longs beyond 2^53 lose precision; for example
        // 2^53 + 1 is stored as 2^53.
        return new SILValue<MutableDouble>(TypeInst.NUMBER, new MutableDouble(value.doubleValue()));
    }

    public static SILValue<MutableDouble> number(String str) {
        // Parses with Locale.US so the dot is the decimal separator whatever the default locale
        // is; Double.NaN is given as the fallback for text that does not parse.
        return new SILValue<MutableDouble>(TypeInst.NUMBER, new MutableDouble(StringUtils.doubleValue(Locale.US, str, Double.NaN)));
    }

    public static SILValue<MutableDouble> number() {
        return new SILValue<MutableDouble>(TypeInst.NUMBER);
    }

    public static SILValue<MutableString> string(String value) {
        // Null maps to the string type's null value, not to a MutableString wrapping null.
        if (value == null) {
            return string();
        }
        return new SILValue<MutableString>(TypeInst.STRING, new MutableString(value));
    }

    public static SILValue<MutableString> string() {
        return new SILValue<MutableString>(TypeInst.STRING);
    }

    // ---- arrays

    public static SILValue<KeyableArraySILObject<MutableBoolean>> boolArray(boolean... values) {
        return boolArray((Map<String, int[]>)null, values);
    }

    public static SILValue<KeyableArraySILObject<MutableBoolean>> boolArray(Map<String, int[]> keys, boolean... values) {
        List<MutableBoolean> vals = new ArrayList<MutableBoolean>();
        // A null or empty varargs array gives an array value with an empty list, not the type's
        // null value; stringArray behaves differently here.
        if ((values != null) && (values.length != 0)) {
            for (boolean b : values) {
                vals.add(new MutableBoolean(b));
            }
        }
        // keys may be null; it is passed unchanged to GenericArraySILObject together with the
        // holders in input order.
        return new SILValue<KeyableArraySILObject<MutableBoolean>>(TypeInst.BOOLEAN_ARR, new GenericArraySILObject(vals, keys));
    }

    public static SILValue<KeyableArraySILObject<MutableDate>> dateArray(long... values) {
        return dateArray(null, values);
    }

    public static SILValue<KeyableArraySILObject<MutableDate>> dateArray(Map<String, int[]> keys, long... values) {
        List<MutableDate> vals = new ArrayList<MutableDate>();
        if ((values != null) && (values.length != 0)) {
            for (long l : values) {
                vals.add(new MutableDate(l));
            }
        }
        // Same pattern as boolArray: one mutable holder per input, in input order, plus the
        // optional key map.
        return new SILValue<KeyableArraySILObject<MutableDate>>(TypeInst.DATE_ARR, new GenericArraySILObject(vals, keys));
    }

    public static SILValue<KeyableArraySILObject<MutableLong>> intervalArray(long... values) {
        return intervalArray(null, values);
    }

    public static SILValue<KeyableArraySILObject<MutableLong>> intervalArray(Map<String, int[]> keys, long... values) {
        List<MutableLong> vals = new ArrayList<MutableLong>();
        if ((values != null) && (values.length != 0)) {
            for (long l : values) {
                vals.add(new MutableLong(l));
            }
        }
        return new SILValue<KeyableArraySILObject<MutableLong>>(TypeInst.INTERVAL_ARR, new GenericArraySILObject(vals, keys));
    }

    public static SILValue<KeyableArraySILObject<MutableLong>> intervalArray(Map<String,Long> map) {
        // A null or empty map yields the type's null value, not an empty array.
        if ((map == null) || (map.size() == 0)) {
            return new SILValue<KeyableArraySILObject<MutableLong>>(TypeInst.INTERVAL_ARR);
        }
        List<MutableLong> vals = new ArrayList<MutableLong>();
        Map<String, int[]> keys = new HashMap<String, int[]>();
        // Each entry becomes one element, and its key maps to a one-element index array in the
        // map's iteration order; for example, entries a=5 and b=7 iterated in that order give
        // values [5, 7] with keys a->[0] and b->[1].
        int i = 0;
        for (Map.Entry<String,Long> me : map.entrySet()) {
            vals.add(new MutableLong(me.getValue()));
            keys.put(me.getKey(), new int[] {i++});
        }
        return new SILValue<KeyableArraySILObject<MutableLong>>(TypeInst.INTERVAL_ARR, new GenericArraySILObject(vals, keys));
    }

    public static SILValue<KeyableArraySILObject<MutableDouble>> numberArray(double... values) {
        return numberArray(null, values);
    }

    public static SILValue<KeyableArraySILObject<MutableDouble>> numberArray(Map<String, int[]> keys, double... values) {
        List<MutableDouble> vals = new ArrayList<MutableDouble>();
        if ((values != null) && (values.length != 0)) {
            for (double d : values) {
                vals.add(new MutableDouble(d));
            }
        }
        return new SILValue<KeyableArraySILObject<MutableDouble>>(TypeInst.NUMBER_ARR, new GenericArraySILObject(vals, keys));
    }

    public static SILValue<KeyableArraySILObject<MutableDouble>> numberArray(List<? extends Number> values) {
        // A null list gives an empty number array through the varargs overload; otherwise each
        // element is converted with doubleValue, so [1, 2L] becomes [1.0, 2.0].
        if (values == null) {
            return numberArray();
        }
        double[] arr = new double[values.size()];
        for (int i=0; i<values.size(); i++) {
            arr[i] = values.get(i).doubleValue();
        }
        return numberArray(arr);
    }

    public static SILValue<KeyableArraySILObject<MutableString>> stringArray(String... values) {
        return stringArray((Map<String, int[]>)null, values);
    }

    public static SILValue<KeyableArraySILObject<MutableString>> stringArray(Collection<String> values) {
        // A null collection reaches the no-values branch of the keyed overload, so it yields the
        // null-valued string array.
        if (values == null) {
            return stringArray();
        }
        return stringArray(values.toArray(new String[values.size()]));
    }

    public static SILValue<KeyableArraySILObject<MutableString>> stringArray(Map<String, int[]> keys, String... values) {
        // Unlike the other varargs array factories, an empty or missing values array gives the
        // type's null value rather than an empty list.
        if ((values == null) || (values.length == 0)) {
            return new SILValue<KeyableArraySILObject<MutableString>>(TypeInst.STRING_ARR);
        }
        List<MutableString> vals = new ArrayList<MutableString>();
        for (String s : values) {
            // Null entries become the string type's null value, so positions and key indexes stay
            // aligned with the input.
            vals.add((s != null) ? new MutableString(s) : TypeInst.STRING.nullValue());
        }
        return new SILValue<KeyableArraySILObject<MutableString>>(TypeInst.STRING_ARR, new GenericArraySILObject(vals, keys));
    }

    public static SILValue<KeyableArraySILObject<MutableString>> stringArray(Map<String,String> map) {
        if ((map == null) || (map.size() == 0)) {
            return new SILValue<KeyableArraySILObject<MutableString>>(TypeInst.STRING_ARR);
        }
        List<MutableString> vals = new ArrayList<MutableString>();
        Map<String, int[]> keys = new HashMap<String, int[]>();
        int i = 0;
        // Uses the same index numbering as intervalArray(Map): each key points at the position of
        // its value in map iteration order.
        for (Map.Entry<String,String> me : map.entrySet()) {
            vals.add(new MutableString(me.getValue()));
            keys.put(me.getKey(), new int[] {i++});
        }
        return new SILValue<KeyableArraySILObject<MutableString>>(TypeInst.STRING_ARR, new GenericArraySILObject(vals, keys));
    }

    // ---- structs

    public static SILValue<List<Object>> struct(DefaultStructSILType structSILType, List<Object> values) {
        // The given list becomes the struct's object as it is; the values are not checked against
        // the struct type here.
        return new SILValue<List<Object>>(structSILType, values);
    }

}
