package com.dorrizo.sil.rest;

/**
 * A failed call to a remote system's REST service.
 */
public class RestCallException extends Exception {

	public RestCallException(String message) {
		super(message);
	}

}
