/*
 * Adds a list of selectable options of type T to a descriptor whose default is of type S. This
 * lets a single select keep a String default and a multi select keep a list.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class OptionsTypeDescriptor<T, S> extends GadgetTypeDescriptor<S> {

	protected List<T> options;

	/**
	 * The subclass's initFromSil must assign options; because the field has no initialiser, a
	 * value set during super(values) is kept.
	 */
	public OptionsTypeDescriptor(Queue<String> values) {
		super(values);
	}

	public OptionsTypeDescriptor(S defaultValue, List<T> options, Map<String, String> renderOptions) {
		super(defaultValue, renderOptions);
		this.options = options;
	}

	public OptionsTypeDescriptor(S defaultValue, List<T> options) {
		super(defaultValue, null);
		this.options = options;
	}

	public List<T> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return String.format("ReportingOptionsTypeDescriptor [options=%s]", options);
	}

}
