/*
 * Turns a date string taken from gadget parameters into a script date value. It first parses with
 * the date-time picker format in the user's time zone, falling back to the JVM default zone. If
 * that fails, it retries with the date-only picker format. A missing value, or one that neither
 * format can parse, yields the factory's empty date instead of an error.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GadgetGetDateValueRoutine extends AbstractRoutine< MutableDate > {

	private static final Log LOG = LogFactory.getLog( GadgetGetDateValueRoutine.class );
	private static final SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

	public GadgetGetDateValueRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableDate> executeRoutine(SILContext ctx, List<SILValue> params) {
		// GadgetRoutinesHelper extracts the single string to parse from the routine's parameters.
		String result = GadgetRoutinesHelper.extractSingleValue( params );
		
		if (result == null) {
			if (LOG.isDebugEnabled())
				LOG.debug( "Provided date is null" );
			
			return SILValueFactory.date();
		}

		// The date-time format is tried first because a value with a time part would otherwise
		// lose it, or fail, under the date-only format.
		String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString( "jira.date.time.picker.java.format" );
		
		// This applies the same zone fallback as the date picker routine, so values are read in
		// the zone they were written in.
		TimeZoneManager tzm = ComponentAccessor.getComponentOfType( TimeZoneManager.class);
		TimeZone tz = null;
		if (tzm == null) {
			LOG.debug( "Could not get TimeZoneManager. Using default TimeZone." );
			tz = TimeZone.getDefault();
		} else {
			tz = tzm.getLoggedInUserTimeZone();
			if (tz == null) {
				LOG.debug( "Could not detect time zone for logged in user. Using default." );
				tz = TimeZone.getDefault();
			} 
		}
		
		Date d = DateUtils.parseDate( result, dateFormat, Locale.getDefault(), tz, false );
		if (d != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug( String.format( "Parsed date %s", d ) );
			}
			return SILValueFactory.date( d );
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug( String.format( "Could not parse %s using format %s.", result, dateFormat ));
		}
		
		// try without timestamp
		dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString( "jira.date.picker.java.format" );
		if (LOG.isDebugEnabled())
		{
			LOG.debug( String.format( "Attempting to use %s.", dateFormat ) );
		}
		d = DateUtils.parseDate( result, dateFormat );
		if (d == null)
		{
			if (LOG.isDebugEnabled()) {
				LOG.debug( String.format( "Could not parse %s using format %s.", result, dateFormat ));
			}
			// Both formats failed, so the result is the empty date rather than an exception.
			return SILValueFactory.date();
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug( String.format( "Parsed date %s", d ) );
		}
		return SILValueFactory.date( d );
	}

	@Override
	public SILType<MutableDate> getReturnType() {
		return TypeInst.DATE;
	}

	@Override
	public String getParams() {
		return "(argv, label)";
	}

}
