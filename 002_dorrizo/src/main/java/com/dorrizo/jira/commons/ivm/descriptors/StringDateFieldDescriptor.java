/*
 * Adapts a field stored as formatted date text to the SIL date type. Each instance holds one fixed
 * pattern, locale and time zone. toJiraValue formats a SIL date into text with them, and
 * toSILValue parses text back into a SIL date with the same settings.
 */
package com.dorrizo.jira.commons.ivm.descriptors;

import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.FieldDescriptor;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Locale;
import java.util.TimeZone;

public class StringDateFieldDescriptor implements FieldDescriptor<String, MutableDate> {
	private String format;
	private Locale locale;
	private TimeZone tz;
	
	public StringDateFieldDescriptor(String format, Locale locale, TimeZone tz) {
		this.format = format;
		
		// A null locale or time zone falls back to the JVM default, so callers passing null get
		// the same result as the shorter constructors.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		
		this.locale = locale;
		
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		
		this.tz = tz;
	}

	public StringDateFieldDescriptor(String format, Locale locale) {
		this(format, locale, TimeZone.getDefault());
	}
	
	public StringDateFieldDescriptor(String format, TimeZone tz) {
		this(format, Locale.getDefault(), tz);
	}

	public StringDateFieldDescriptor(String format) {
		this(format, Locale.getDefault(), TimeZone.getDefault());
	}

	@Override
	public SILType<MutableDate> getType() {
		return TypeInst.DATE;
	}

	@Override
	public String toJiraValue(SILValue<MutableDate> value) {
		// A null SIL date maps to null text instead of being formatted.
		if (value.isNull()) return null;
		
		return DateUtils.formatDate(value.toDateValue().getTime(), locale, tz, format);
	}

	@Override
	public SILValue<MutableDate> toSILValue(String value) {
		// Blank text gives the no-argument SIL date value without reaching the parser.
		if (StringUtils.trim(value) == null) {
			return SILValueFactory.date();
		}
		
		return SILValueFactory.date(DateUtils.parseDate(value, format, locale, tz));
	}
}
