/*
 * Registers a date picker field with ScreenBuilder from script parameters for label, default date,
 * required flag and description. A non-null default date is formatted with the Java date-picker
 * format from the application properties, in the logged-in user's time zone. If that zone cannot
 * be found, the JVM default zone is used. The picker's JavaScript format and time flag come from
 * getRenderParams. That method and getDatePickerJavaFormat are overridden by the date-time
 * variant, so both must stay consistent with each other.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.dorrizo.common.util.DateUtils;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetFieldDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;
import com.dorrizo.jira.plugins.commons.gadget.fields.ScreenBuilder;
import com.dorrizo.jira.plugins.commons.gadget.fields.SingleInputDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptException;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GadgetDatePickerRoutine extends AbstractRoutine<MutableString> {
	private static final Log LOG = LogFactory.getLog( GadgetDatePickerRoutine.class );
	/**
	 * A single signature of four arguments, so every call supplies all of them.
	 */
	private static final SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING, TypeInst.BOOLEAN, TypeInst.STRING };
		

	public GadgetDatePickerRoutine(String name) {
		super(name, types);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String sLabel = params.get( 0 ).toStringValue();
		if (StringUtils.trim( sLabel ) == null )
		{
			LOG.error( "Label parameter is missing ... getting out" );
			throw new RunGadgetSilScriptException( RunGadgetSilScriptException.Motivation.LABEL_PARAMETER_REQUIRED, "Label parameter is required");
		}
		// An empty string stands for "no default" when the script passes a null date.
		String sDefaultValue ="";
		SILValue defaultValue = params.get( 1 );
		if (!defaultValue.isNull())
		{
			TimeZone tz = getUserTimeZoneOrDefault();
			// The zone matters: the same instant can fall on a different calendar day in the
			// user's zone than in the server's.
			sDefaultValue = DateUtils.formatDate( defaultValue.toDateValue(), tz , getDatePickerJavaFormat());
		}
				
		boolean isRequired = params.get( 2 ).toBoolValue();		
		String description = params.get( 3 ).toStringValue();
		
		// Called through the overridable method so subclasses change the picker format and time
		// display without touching this flow.
		Map<String, String> renderParams = getRenderParams();
		ScreenBuilder.addField( new GadgetFieldDescriptor( sLabel, GadgetInputType.DATE_PICKER, new SingleInputDescriptor( sDefaultValue, renderParams ), isRequired, description ) );
		return SILValueFactory.string();
	}

	/**
	 * Returns a fresh mutable map on each call, which the subclass relies on when it overwrites
	 * entries.
	 */
	protected Map<String, String> getRenderParams() {
		Map<String, String> prms = new HashMap<String, String>();
		prms.put( "date.picker.format", ComponentAccessor.getApplicationProperties().getDefaultBackedString( "jira.date.picker.javascript.format" ) );
		prms.put( "shows.time", "false" );
		return prms;
	}

	@Override
	public String getParams() {
		return "(label, defaultValue, isRequired, fieldDescription)";
	}

	/**
	 * Must describe the same date layout as the JavaScript format in getRenderParams, or the
	 * prefilled default will not match what the picker expects.
	 */
	protected String getDatePickerJavaFormat() {
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString( "jira.date.picker.java.format" );
	}


	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

	/**
	 * Falls back to the JVM default zone in two cases: no TimeZoneManager component, or no zone
	 * for the logged-in user.
	 */
	private TimeZone getUserTimeZoneOrDefault() {
		TimeZoneManager tzm = ComponentAccessor.getComponentOfType( TimeZoneManager.class);
		if (tzm == null) {
			LOG.debug( "Could not get TimeZoneManager. Using default TimeZone." );
			return TimeZone.getDefault();
		} else {
			TimeZone tz = tzm.getLoggedInUserTimeZone();
			if (tz == null) {
				LOG.debug( "Could not detect time zone for logged in user. Using default." );
				return TimeZone.getDefault();
			} else {
				return tz;
			}
		}
	}
	
}
