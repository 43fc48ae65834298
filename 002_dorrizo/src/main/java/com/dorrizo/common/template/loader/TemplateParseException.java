package com.dorrizo.common.template.loader;

import com.dorrizo.common.template.TemplateException;

/**
 * Raised when a template descriptor does not follow the loader's syntax.
 */
public class TemplateParseException extends TemplateException {

	private static final long serialVersionUID = -7120983471209384712L;

	public TemplateParseException(String message) {
		super(message);
	}
}
