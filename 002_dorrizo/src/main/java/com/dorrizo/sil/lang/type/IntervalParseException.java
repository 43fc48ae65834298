/*
 * A SILException subtype that adds nothing beyond the message it passes up.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.SILException;

public class IntervalParseException extends SILException {
	public IntervalParseException(String msg) {
		super(msg);
	}
}
