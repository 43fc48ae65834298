/*
 * Descriptor for a multi-user picker whose default value is a list of UserInputValue. Because
 * initFromSil is empty, the queue constructor leaves both the default value and the render options
 * unset.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MultiUserInputDescriptor extends GadgetTypeDescriptor<List<UserInputValue>> {

	public MultiUserInputDescriptor(Queue<String> values) {
		super(values);
	}

	public MultiUserInputDescriptor(List<UserInputValue> defaultValue, Map<String, String> renderOptions) {
		super(defaultValue, renderOptions);
	}

	public MultiUserInputDescriptor(List<UserInputValue> defaultValue) {
		super(defaultValue, null);
	}

	@Override
	@Deprecated
	protected void initFromSil(Queue<String> values) {

	}

}
