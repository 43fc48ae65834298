/*
 * A SILException subclass with message-only and message-with-cause constructors.
 */
package com.dorrizo.sil.lang;

public class SILCastException extends SILException {

	public SILCastException(String message) {
		super(message);
	}

	public SILCastException(String message, Throwable cause) {
		super(message, cause);
	}

}
