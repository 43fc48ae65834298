package com.dorrizo.jira.plugins.jjupin.services;

/**
 * Runtime exceptions related to runnable SIL scripts.
 */
public class RunnableSilScriptException extends RuntimeException {
	//================ Internal Interface ========================================
	
	public enum Motivation {
		/**
		 * The reason travels with the exception so callers can tell a refused script from other
		 * failures. NOT_ALLOWED is raised for programs outside the SIL home directory.
		 */
		NOT_ALLOWED,
		NOTHING_TO_RUN
	}
	
	//================ Attributes ========================================
	
	/** The motivation for which this exception is generated. */
	private Motivation motivation;
	
	//================ Implementation ========================================
	
	public RunnableSilScriptException(Motivation motivation, String message) {
		super(message);
		this.motivation = motivation;
	}
	
	public RunnableSilScriptException(Motivation motivation, String message, Throwable cause) {
		super(message, cause);
		this.motivation = motivation;
	}

	/**
	 * @return the motivation
	 */
	public Motivation getMotivation() {
		return motivation;
	}
}
