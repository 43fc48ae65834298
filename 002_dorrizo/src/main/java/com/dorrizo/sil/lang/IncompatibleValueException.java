package com.dorrizo.sil.lang;

/**
 * A SILException for a value that cannot be set or cast (a null value, or an array whose length
 * does not match the structure's fields).
 */
public class IncompatibleValueException extends SILException {

	public IncompatibleValueException(String msg) {
		super(msg);
	}

}
