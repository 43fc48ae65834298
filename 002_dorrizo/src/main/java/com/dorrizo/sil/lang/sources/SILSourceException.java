/*
 * Raised when a script source cannot read its program text or timestamp, carrying the underlying
 * cause.
 */
package com.dorrizo.sil.lang.sources;

import com.dorrizo.sil.lang.SILException;

public class SILSourceException extends SILException {

	public SILSourceException(String message) {
		super(message);
	}

	public SILSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
