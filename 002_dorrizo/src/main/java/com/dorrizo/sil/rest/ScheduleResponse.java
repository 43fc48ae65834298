package com.dorrizo.sil.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response from scheduling a script run
 * 
 * 
 */

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ScheduleResponse {

	/**
	 * Key of the task on the remote side (if any)
	 */
	public int key;

	/**
	 * Error message from the remote side (if any)
	 */
	public String error;
	
	/**
	 * No-arg constructor required by JAXB to unmarshal the response.
	 */
	public ScheduleResponse() {		
	}
	
	public ScheduleResponse(int key) {
		this.key = key;
	}
	
	/**
	 * key stays 0 when only an error is set.
	 */
	public ScheduleResponse(String error) {
		this.error = error;
	}
}
