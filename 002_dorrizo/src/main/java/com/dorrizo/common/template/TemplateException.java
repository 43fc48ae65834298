package com.dorrizo.common.template;

/**
 * Raised when a template cannot be built, loaded or installed.
 */
public class TemplateException extends RuntimeException {

	private static final long serialVersionUID = 3498712093847120934L;

	public TemplateException(String message) {
		super(message);
	}

	public TemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
