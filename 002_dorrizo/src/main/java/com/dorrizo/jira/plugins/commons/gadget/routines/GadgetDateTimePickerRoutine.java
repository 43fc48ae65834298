/*
 * Date picker that also shows time. It swaps in the date-time Java format for the default value
 * and the date-time JavaScript format for rendering.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.Map;

public class GadgetDateTimePickerRoutine extends GadgetDatePickerRoutine {

	public GadgetDateTimePickerRoutine(String name) {
		super(name);
	}
	
	@Override
	protected String getDatePickerJavaFormat()
	{
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString( "jira.date.time.picker.java.format" );
	}
	
	@Override
	protected Map<String, String> getRenderParams() {
		// Starts from the parent's map and then overwrites both of its keys.
		Map<String, String> prms = super.getRenderParams();
		prms.put( "date.picker.format", ComponentAccessor.getApplicationProperties().getDefaultBackedString( "jira.date.time.picker.javascript.format" ) );
		prms.put( "shows.time", "true" );
		return prms;
	}

}
