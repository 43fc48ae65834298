/*
 * Base class for the type-specific part of a gadget field: a typed default value plus string
 * render options. An instance is built either from direct values or by parsing a queue of strings
 * in the subclass's initFromSil.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public abstract class GadgetTypeDescriptor<T> {

	protected T defaultValue;

	protected Map<String, String> renderOptions;

	/**
	 * initFromSil runs inside this super constructor, before the subclass's field initialisers and
	 * constructor body, so those must not overwrite what it sets.
	 */
	public GadgetTypeDescriptor(Queue<String> values) {
		initFromSil(values);
	}

	public GadgetTypeDescriptor(T defaultValue, Map<String, String> renderOptions) {
		this.defaultValue = defaultValue;
		this.renderOptions = renderOptions;
	}

	protected abstract void initFromSil(Queue<String> values);

	public T getDefaultValue() {
		return defaultValue;
	}

	public Map<String, String> getRenderOptions() {
		// The map is created lazily, so this method never returns null, even when a constructor
		// received null.
		if (renderOptions == null) {
			renderOptions = new HashMap<>();
		}

		return renderOptions;
	}

	public String getRenderOption(String optionKey) {
		return getRenderOptions().get(optionKey);
	}

}
