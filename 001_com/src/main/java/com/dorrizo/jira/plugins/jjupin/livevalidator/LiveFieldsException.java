/*
 * Unchecked exception for live field configuration errors, thrown here when LiveFieldsAccessor
 * receives a null configuration or a blank project key.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

public class LiveFieldsException extends RuntimeException {
	public LiveFieldsException() { super(); }
	public LiveFieldsException(String message) { super(message); }
	public LiveFieldsException(Throwable cause) { super(cause); }
	public LiveFieldsException(String message, Throwable cause) { super(message, cause); }
}
