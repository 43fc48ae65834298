/*
 * Descriptor for a single user picker whose default is a UserInputValue. Queue parsing does
 * nothing, so only the value constructors set the default and the render options.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.Map;
import java.util.Queue;

public class UserInputDescriptor extends GadgetTypeDescriptor<UserInputValue> {

	public UserInputDescriptor(Queue<String> values) {
		super(values);
	}

	public UserInputDescriptor(UserInputValue defaultValue, Map<String, String> renderOptions) {
		super(defaultValue, renderOptions);
	}

	public UserInputDescriptor(UserInputValue defaultValue) {
		super(defaultValue, null);
	}

	@Override
	@Deprecated
	protected void initFromSil(Queue<String> values) {

	}

}
