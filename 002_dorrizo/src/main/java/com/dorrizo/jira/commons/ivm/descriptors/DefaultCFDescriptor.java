/*
 * Handles custom fields with no dedicated descriptor by picking a concrete descriptor once and
 * then delegating every conversion to it. The first toSILValue call detects the descriptor from
 * the Jira value, or from test parses of sample strings when the value gives no answer. The first
 * toJiraValue call picks it from the script value's type through MAPPINGS. Whichever of the two
 * runs first fixes fd for the life of the instance. getType reports STRING until toJiraValue has
 * recorded a type.
 */
package com.dorrizo.jira.commons.ivm.descriptors;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.AbstractCustomFieldDescriptor;
import com.dorrizo.jira.commons.ivm.ArrayFieldDescriptor;
import com.dorrizo.jira.commons.ivm.FieldDescriptor;
import com.dorrizo.jira.commons.ivm.IssueFields;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The default custom field descriptor. This class does a basic check of the custom field value to determine the correct field type
 * (e.g. {@link com.dorrizo.sil.lang.type.StringSILType}, {@link com.dorrizo.sil.lang.type.NumberSILType}, etc.) and uses
 * the correct descriptor for further operations.
 * <p>
 * The class is currently somewhat limited. It does not load all custom field values, just one, in order to determine the type. If
 * it happens, in general case, that the loaded value is not the most complex one (e.g. a subtype of number, like natural, integer, etc),
 * this descriptor will consider it less complex (e.g. a simple number) and may load the custom field as a more generic type.
 * </p>
 */
public class DefaultCFDescriptor extends AbstractCustomFieldDescriptor<Object, Object> {

	private static final Log LOG = LogFactory.getLog(DefaultCFDescriptor.class);

	/**
	 * Maps the SIL type of an incoming script value to the descriptor used to write it. Only these
	 * five types are supported on the write path.
	 */
	public static final Map<SILType, FieldDescriptor> MAPPINGS = new HashMap<SILType, FieldDescriptor>();
	static {
		MAPPINGS.put(TypeInst.STRING, IssueFields.STRING_DESCRIPTOR);
		MAPPINGS.put(TypeInst.BOOLEAN, IssueFields.BOOLEAN_DESCRIPTOR);
		MAPPINGS.put(TypeInst.NUMBER, IssueFields.DOUBLE_DESCRIPTOR);
		MAPPINGS.put(TypeInst.DATE, IssueFields.TIMESTAMP_DESCRIPTOR);
		MAPPINGS.put(TypeInst.INTERVAL, IssueFields.INTERVAL_DESCRIPTOR);
	}

	/**
	 * Set only by toJiraValue. Detection done in toSILValue leaves it null, so getType keeps
	 * answering STRING.
	 */
	private SILType returnType;

	/**
	 * Cached descriptor. Once set, later values of other types still go through it.
	 */
	private FieldDescriptor fd;

	public DefaultCFDescriptor(Issue issue, CustomField customField) {
		super(issue, customField);
	}

	@Override
	public SILType<Object> getType() {
		return (returnType != null ? returnType : (SILType<Object>) (SILType) TypeInst.STRING);
	}

	@Override
	public Object toJiraValue(SILValue<Object> value) {
		// For an unmapped value type, an error is logged and null is returned without caching, so
		// the next call tries detection again.
		if (fd == null) {
			fd = MAPPINGS.get(value.getType());
			if (fd == null) {
				LOG.error(String.format("Could not detect FieldDescriptor for %s", value));
				return null;
			}
			returnType = value.getType();
		}

		return fd.toJiraValue(value);
	}

	@Override
	public SILValue<Object> toSILValue(Object value) {
		// Detection runs on the first value seen. A null first value falls through to the probing
		// path.
		if (fd == null) {
			fd = detectCustomFieldDescriptor(value);
		}

		return fd.toSILValue(value != null ? value : null);
	}

	@SuppressWarnings ("unchecked")
	private FieldDescriptor detectCustomFieldDescriptor(Object value) {
		// The user's locale and the configured date formats feed both the value-based and the
		// probe-based detection. Each has a built-in fallback when it is unset.
		CustomField cf = getCustomField();
		CustomFieldType<?, ?> cftype = cf.getCustomFieldType();

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Detecting actual type for custom field >>%s<< of type >>%s<<", cf.getId(), cftype.getKey()));
		}

		Locale locale = JiraManagers.getJiraAuthenticationContext().getLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}

		String dateFormat = JiraManagers.getApplicationProperties().getString("jira.lf.date.dmy");
		if (dateFormat == null) {
			dateFormat = "yyyy-MM-dd";
		}

		String dateFormatFull = JiraManagers.getApplicationProperties().getString("jira.lf.date.complete");
		if (dateFormatFull == null) {
			dateFormatFull = "yyyy-MM-dd HH:mm:ss";
		}

		// Detection from an actual value is tried first. Probing runs only when the value is null
		// or yields nothing, for example an empty collection.
		FieldDescriptor ret = detectDescriptorFromValue(value, locale, dateFormat, dateFormatFull);
		if (ret != null) {
			return ret;
		}

		// we detect type base on the first value, if we have one
		// else, we detect base on a small list of constant and see which works best

		try {
			// Each probe asks the field type to parse a sample string, and the first that succeeds
			// decides, so the order matters. A parse result of 1 is not taken as an interval,
			// since "1d 2h" should give more than one unit.
			Object val = cftype.getSingularObjectFromString("1d 2h");
			if (val instanceof Number && ((Number)val).intValue() != 1) {
				LOG.debug(String.format("Field >>%s<< is an interval [1].", cf.getName()));
				return IssueFields.INTERVAL_DESCRIPTOR;
			}
		} catch (Exception ex) {
			LOG.debug(String.format("Field >>%s<< is not an interval.", cf.getName()));
		}

		try {
			Object val = cftype.getSingularObjectFromString("true");
			if (val instanceof Boolean) {
				LOG.debug(String.format("Field >>%s<< is a bool [1].", cf.getName()));
				return IssueFields.BOOLEAN_DESCRIPTOR;
			}
		} catch (Exception ex) {
			LOG.debug(String.format("Field >>%s<< is not a boolean.", cf.getName()));
		}

		try {
			// A Double selects the double descriptor. Any other Number type, such as Long, selects
			// the generic number one.
			Object val = cftype.getSingularObjectFromString("12345");
			if (val instanceof Double) {
				LOG.debug(String.format("Field >>%s<< is a double [1].", cf.getName()));
				return IssueFields.DOUBLE_DESCRIPTOR;
			} else if (val instanceof Number) {
				LOG.debug(String.format("Field >>%s<< is a number [1].", cf.getName()));
				return IssueFields.GENERIC_NUMBER_DESCRIPTOR;
			}
		} catch (Exception ex) {
			LOG.debug(String.format("Field >>%s<< is not a number.", cf.getName()));
		}

		try {
			// Today's date is formatted in the short format, then in the full format, so that a
			// date field accepts at least one of them.
			Object val = cftype.getSingularObjectFromString(DateUtils.formatDate(new Date(), dateFormat));
			if (val instanceof Date) {
				LOG.debug(String.format("Field >>%s<< is a date [1.1].", cf.getName()));
				return IssueFields.DATE_DESCRIPTOR;
			}
		} catch (Exception ex) {
			LOG.debug(String.format("Field >>%s<< is not a date. [1.1]", cf.getName()));
		}

		try {
			Object val = cftype.getSingularObjectFromString(DateUtils.formatDate(new Date(), dateFormatFull));
			if (val instanceof Date) {
				LOG.debug(String.format("Field >>%s<< is a date [1.2].", cf.getName()));
				return IssueFields.DATE_DESCRIPTOR;
			}
		} catch (Exception ex) {
			LOG.debug(String.format("Field >>%s<< is not a date. [1.2]", cf.getName()));
		}

		// Reached when every probe throws or returns another type.
		return IssueFields.OBJECT_AS_STRING_DESCRIPTOR;
	}

	/**
	 * Checks run from specific to general: Double before Number, and Timestamp before Date, since
	 * Timestamp is a subclass of Date. Changing this order would give timestamps the plain date
	 * descriptor.
	 */
	private FieldDescriptor detectDescriptorFromValue(Object value, Locale locale, String dateFormat, String dateFormatFull) {
		if (value == null) {
			return null;
		}
		if (value instanceof Double) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Value %s is a double", value));
			}
			return IssueFields.DOUBLE_DESCRIPTOR;
		} else if (value instanceof Number) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Value %s is a number", value));
			}
			return IssueFields.GENERIC_NUMBER_DESCRIPTOR;
		} else if (value instanceof Timestamp) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Value %s is a timestamp", value));
			}
			return IssueFields.TIMESTAMP_DESCRIPTOR;
		} else if (value instanceof Date) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Value %s is a date", value));
			}
			return IssueFields.DATE_DESCRIPTOR;
		} else if (value instanceof Boolean) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Value %s is a boolean", value));
			}
			return IssueFields.BOOLEAN_DESCRIPTOR;
		} else if (value instanceof Collection) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Value %s is an array. Detecting type for elements.", value));
			}
			// The first element that gives a descriptor decides for the whole array. For example,
			// [null, 2.0, 3.0] skips the null and wraps the double descriptor. A collection with
			// no detectable element returns null.
			Iterator<?> i = ((Collection) value).iterator();
			while (i.hasNext()) {
				Object o = i.next();
				FieldDescriptor<?, ?> fd = detectDescriptorFromValue(o, locale, dateFormat, dateFormatFull);
				if (fd != null) {
					return new ArrayFieldDescriptor(fd);
				}
			}

			return null;
		}

		else if (!(value instanceof String)) {
			LOG.debug("Unknown SIL mapping for field");
			return null;
		}

		// do some heavier magic with strings
		try {
			// Only strings reach this point. Parsing as an interval is tried first, so a string
			// that parses both as an interval and as a number counts as an interval.
			new TimeInterval((String) value);
			LOG.debug(String.format("Value >>%s<< is an interval [2].", value));
			return IssueFields.INTERVAL_STRING_DESCRIPTOR;
		} catch (Exception e) {
			LOG.debug(String.format("Value >>%s<< is NOT an interval [2].", value));
		}

		// if we cannot parse as interval, try formatted date.
		String currDf;
		Locale currLocale;
		// All date attempts use the JVM default time zone. The order is: short format with the
		// user locale, then with the JVM locale if it differs, then the full format in the same
		// two steps. The resulting descriptor keeps the format, locale and zone that worked.
		TimeZone currTimeZone = TimeZone.getDefault();

		currDf = dateFormat;
		currLocale = locale;
		Date dt = DateUtils.parseDate(value.toString(), currDf, currLocale, currTimeZone, false);
		if (dt != null) {
			LOG.debug(String.format("Value >>%s<< is a date [2]. Format >>%s<<, locale >>%s<<, tz >>%s<<", value, currDf, currLocale, currTimeZone));
			return new StringDateFieldDescriptor(currDf, currLocale, currTimeZone);
		}

		if (!Locale.getDefault().equals(locale)) {
			currLocale = Locale.getDefault();
			dt = DateUtils.parseDate(value.toString(), currDf, currLocale, currTimeZone, false);
		}
		if (dt != null) {
			LOG.debug(String.format("Value >>%s<< is a date [2]. Format >>%s<<, locale >>%s<<, tz >>%s<<", value, currDf, currLocale, currTimeZone));
			return new StringDateFieldDescriptor(currDf, currLocale, currTimeZone);
		}

		currDf = dateFormatFull;
		currLocale = locale;
		dt = DateUtils.parseDate(value.toString(), currDf, currLocale, currTimeZone, false);
		if (dt != null) {
			LOG.debug(String.format("Value >>%s<< is a date [2]. Format >>%s<<, locale >>%s<<, tz >>%s<<", value, currDf, currLocale, currTimeZone));
			return new StringDateFieldDescriptor(currDf, currLocale, currTimeZone);
		}

		if (!Locale.getDefault().equals(locale)) {
			currLocale = Locale.getDefault();
			dt = DateUtils.parseDate(value.toString(), currDf, currLocale, currTimeZone, false);
		}
		if (dt != null) {
			LOG.debug(String.format("Value >>%s<< is a date [2]. Format >>%s<<, locale >>%s<<, tz >>%s<<", value, currDf, currLocale, currTimeZone));
			return new StringDateFieldDescriptor(currDf, currLocale, currTimeZone);
		}

		// if we cannot parse as date, check for a number
		double d = StringUtils.doubleValue(locale, value.toString(), Double.NaN);
		if (Double.isNaN(d)) {
			d = StringUtils.doubleValue(value.toString(), Double.NaN);
		}
		if (!Double.isNaN(d)) {
			LOG.debug(String.format("Value >>%s<< is a number [2].", value));
			return IssueFields.NUMBER_STRING_DESCRIPTOR;
		}

		// if we cannot parse a number, check bool
		if ("true".equals(value) || "false".equals(value)) {
			LOG.debug(String.format("Value >>%s<< is a bool [2].", value));
			return IssueFields.BOOLEAN_STRING_DESCRIPTOR;
		}

		// else, we have found nothing, just return the string away.
		return IssueFields.STRING_DESCRIPTOR;
	}
}
