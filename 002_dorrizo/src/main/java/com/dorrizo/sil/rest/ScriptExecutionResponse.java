package com.dorrizo.sil.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result from script execution.
 * 
 * 
 */

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ScriptExecutionResponse {

	/**
	 * Whether the script is still running
	 */
	public boolean isRunning;

	 /**
	  * Error message, null if there was no error
	  */
	public String error;
	
	
	public boolean isOk;
	
	public List<String> results;
	
	/**
	 * No-arg constructor required by JAXB; all fields keep their defaults.
	 */
	public ScriptExecutionResponse() {		
	}
	
	public ScriptExecutionResponse(String error) {
		this.error = error;
		// isOk becomes true only through the results constructor.
		this.isOk = false;
	}
	
	public ScriptExecutionResponse(List<String> results) {
		this.results = results;
		this.isOk = true;
	}

	/**
	 * isOk stays false and error stays null here.
	 */
	public ScriptExecutionResponse(boolean isRunning) {
		this.isRunning = isRunning;
	}

}
