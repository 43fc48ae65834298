package com.dorrizo.common.threading;

import java.io.Serializable;

/**
 * The outcome of an asynchronous task: either its results or its error. The error message may be null.
 */
public class AsyncResult implements Serializable {

	private static final long serialVersionUID = -2093847120398471234L;

	private final String[] results;

	private final String error;

	private final boolean hasError;

	public AsyncResult(String[] results) {
		this.results = results;
		this.error = null;
		this.hasError = false;
	}

	public AsyncResult(String error) {
		this.results = null;
		this.error = error;
		this.hasError = true;
	}

	public boolean hasError() {
		return hasError;
	}

	public String getError() {
		return error;
	}

	public String[] getResults() {
		return results;
	}
}
