/*
 * Mutable holder for one gadget input field. It records the label, the GadgetInputType that
 * selects the field's template, the GadgetTypeDescriptor that carries its default value and render
 * options, whether it is required, a description and an access flag. ScreenBuilder collects these
 * descriptors per thread to assemble a screen.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import com.dorrizo.common.util.StringUtils;

public class GadgetFieldDescriptor {

	private String label;

	private GadgetInputType type;

	private GadgetTypeDescriptor<?> descriptor;

	private boolean required;

	private String description;

	private boolean hasAccess;

	public GadgetFieldDescriptor() {
	}

	/**
	 * Builds an optional field with no description; hasAccess keeps the boolean default of false.
	 */
	public GadgetFieldDescriptor(String label,
			GadgetInputType type,
			GadgetTypeDescriptor<?> descriptor) {
		super();
		this.label = label;
		this.type = type;
		this.descriptor = descriptor;
		this.required = false;
		this.description = null;
	}

	public GadgetFieldDescriptor(String label,
			GadgetInputType type,
			GadgetTypeDescriptor<?> descriptor,
			boolean required,
			String description) {
		super();
		this.label = label;
		this.type = type;
		this.descriptor = descriptor;
		this.required = required;
		this.description = description;
	}

	/**
	 * This is the only constructor that sets hasAccess; the others leave it false until
	 * setHasAccess is called.
	 */
	public GadgetFieldDescriptor(String label,
			GadgetInputType type,
			GadgetTypeDescriptor<?> descriptor,
			boolean required,
			String description,
			boolean hasAccess) {
		super();
		this.label = label;
		this.type = type;
		this.descriptor = descriptor;
		this.required = required;
		this.description = description;
		this.hasAccess = hasAccess;
	}

	/**
	 * @see com.dorrizo.common.util.StringUtils#trim(java.lang.String)
	 */
	public boolean hasLabel() {
		// The label is trimmed and the result tested against null, so the outcome depends on when
		// StringUtils.trim returns null, not on whether the raw label is null.
		return StringUtils.trim(label) != null;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public GadgetInputType getType() {
		return type;
	}

	public void setType(GadgetInputType type) {
		this.type = type;
	}

	public GadgetTypeDescriptor<?> getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(GadgetTypeDescriptor<?> descriptor) {
		this.descriptor = descriptor;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHasAccess(boolean hasAccess) {
		this.hasAccess = hasAccess;
	}

	public boolean getHasAccess() {
		return hasAccess;
	}

	@Override
	public String toString() {
		// hasAccess is not part of this text.
		return String
				.format(
						"ReportingFieldDescriptor [label=%s, type=%s, descriptor=%s, required=%s, description=%s]",
						label, type, descriptor, required, description);
	}

}
