/*
 * Lists the kinds of gadget input field, each bound to the classpath path of the template that
 * renders it, which getPath returns.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

public enum GadgetInputType {

	TEXT("/templates/inputs/text.vm"),

	SELECT_LIST("/templates/inputs/select-list.vm"),

	MULTI_SELECT_LIST("/templates/inputs/multi-select-list.vm"),

	SINGLE_CHECKBOX("/templates/inputs/single-checkbox.vm"),

	CHECKBOX_GROUP("/templates/inputs/checkbox-group.vm"),

	RADIO_GROUP("/templates/inputs/radio-group.vm"),

	TEXT_AREA("/templates/inputs/textarea.vm"),

	DATE_PICKER("/templates/inputs/datePicker.vm"),

	USER_PICKER("/templates/inputs/userPicker.vm"),

	MULTI_USER_PICKER("/templates/inputs/multiUserPicker.vm");

	/**
	 * Key for a text-area height render option; it is a plain constant shared by all the input
	 * types.
	 */
	public static final String TEXTAREA_HEIGHT_PRM = "textarea.height";

	private String path;

	private GadgetInputType(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
