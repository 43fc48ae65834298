package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses values from a SIL.<br/>
 * Expects the <code>values</code> queue to contain a number (N) of entries followed by the values and then the default value, as in {@code "2" "val 1" "val 2" "val 1"}<br/>
 * <code>"1"</code> is an <b>invalid</b> input. <br />
 * <code>"2" "val 1"</code> is <b>invalid</b> input because it's missing a value. <br/>
 * <code>"1" "val 1" "default value"</code> is a valid input. It will create a single select list with source '<code>["val 1"]</code>' and default value of <code>"default value"</code>.
 * 
 */
public class MultiValueSingleSelectDescriptor extends OptionsTypeDescriptor<String, String> {

	private static final Log LOG = LogFactory.getLog(MultiValueSingleSelectDescriptor.class);

	public MultiValueSingleSelectDescriptor(Queue<String> values) {
		super(values);
	}

	public MultiValueSingleSelectDescriptor(String defaultValue, List<String> options, Map<String, String> renderOptions) {
		super(defaultValue, options, renderOptions);
	}

	public MultiValueSingleSelectDescriptor(String defaultValue, List<String> options) {
		super(defaultValue, options);
	}

	/**
	 * Parses values from a SIL.<br/>
	 * Expects the <code>values</code> queue to contain a number (N) of entries followed by the values and then the default value, as in {@code "2" "val 1" "val 2" "val 1"}<br/>
	 * <code>"1"</code> is an <b>invalid</b> input. <br />
	 * <code>"2" "val 1"</code> is <b>invalid</b> input because it's missing a value. <br/>
	 * <code>"1" "val 1" "default value"</code> is a valid input. It will create a single select list with source '<code>["val 1"]</code>' and default value of <code>"default value"</code>.
	 * 
	 * @param values
	 * @see com.dorrizo.jira.plugins.commons.gadget.fields.GadgetTypeDescriptor#initFromSil(java.util.Queue)
	 */
	@Override
	protected void initFromSil(Queue<String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		// Consumes the count and that many options, and throws FieldDefinitionException if fewer
		// remain.
		this.options = OptionsUtil.getValuesList(values);

		// After the options a default token must follow, even if it is an empty string. An empty
		// queue at entry, by contrast, just leaves everything unset.
		if (values.isEmpty()) {
			final String msg = "Was expecting a default value (even if empty) but there was none.";
			LOG.error(msg);
			throw new FieldDefinitionException(msg);
		}
		// The default is not checked against the options, as the "default value" example above
		// shows.
		this.defaultValue = values.poll();

		// Leftover tokens that do not start with "{" are ignored.
		this.renderOptions = OptionsUtil.parseRenderOptions(values);

	}

}
