package com.dorrizo.common.util;

/**
 * Generic exception class for clazz creation and other associated issues.
 */
public class ClazzException extends RuntimeException {

	/**
	 * Fixed serial id keeps serialized instances compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 2312565239205787248L;

	public ClazzException() {}
	
	public ClazzException(String msg) {
		super(msg);
	}
	
	public ClazzException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
