/*
 * SIL exception signalling that two types cannot be used together.
 */
package com.dorrizo.sil.lang;

public class IncompatibleTypesException extends SILException {

	public IncompatibleTypesException(String msg) {
		super(msg);
	}

}
