/*
 * Descriptor for a field with a single string default, parsed from a queue as the default token
 * followed by an optional render-option block.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.Map;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SingleInputDescriptor extends GadgetTypeDescriptor<String> {

	private static final Log LOG = LogFactory.getLog(SingleInputDescriptor.class);

	public SingleInputDescriptor(Queue<String> values) {
		super(values);
	}

	public SingleInputDescriptor(String defaultValue, Map<String, String> renderOptions) {
		super(defaultValue, renderOptions);
	}

	public SingleInputDescriptor(String defaultValue) {
		super(defaultValue, null);
	}

	/**
	 * Expects the default value, optionally followed by render options.
	 * 
	 * @param values
	 * @see com.dorrizo.jira.plugins.commons.gadget.fields.GadgetTypeDescriptor#initFromSil(java.util.Queue)
	 */
	@Override
	protected void initFromSil(Queue<String> values) {
		// Unlike the options descriptors, an empty or null queue is an error here, because the
		// default token is required even when it is empty.
		if (values == null || values.isEmpty()) {
			final String msg = "Was expecting a default value (even if empty) but there was none.";
			LOG.error(msg);
			throw new FieldDefinitionException(msg);
		}
		// Example: "x" "{" "k" "v" "}" gives the default x and the render options {k=v}; any
		// tokens after the block stay in the queue.
		this.defaultValue = values.poll();
		this.renderOptions = OptionsUtil.parseRenderOptions(values);
	}

}
