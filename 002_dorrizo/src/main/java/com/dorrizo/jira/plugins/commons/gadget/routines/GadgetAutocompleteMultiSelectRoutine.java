/*
 * Multi-select list routine that reuses the parent's rendering and adds an autocomplete flag to
 * the render parameters.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;

import java.util.Map;

/**
 * Create an autocomplete multi-select list
 */
public class GadgetAutocompleteMultiSelectRoutine extends GadgetMultiOptionsMultiSelectRoutine {

	public GadgetAutocompleteMultiSelectRoutine(String name) {
		super(name, GadgetInputType.MULTI_SELECT_LIST);
	}

	@Override
	protected Map<String, String> getRenderParams() {
		Map<String, String> params = super.getRenderParams();
		// Modifies the map returned by the parent, so that map must be mutable.
		params.put("autocomplete", "true");
		return params;
	}
}
