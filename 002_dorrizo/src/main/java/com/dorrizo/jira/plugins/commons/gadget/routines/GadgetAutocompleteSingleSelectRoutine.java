/*
 * Single-select list routine that takes the parent's render parameters and adds autocomplete set
 * to "true" to them.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;

import java.util.Map;

/**
 * Create an autocomplete single-select list - only allows one choice
 */
public class GadgetAutocompleteSingleSelectRoutine extends
		GadgetMultiOptionsSingleSelectRoutine {

	public GadgetAutocompleteSingleSelectRoutine(String name) {
		super(name, GadgetInputType.SELECT_LIST);
	}
	
	@Override
	protected Map<String, String> getRenderParams() {
		Map<String, String> params = super.getRenderParams();
		params.put("autocomplete", "true");
		return params;
	}
}
