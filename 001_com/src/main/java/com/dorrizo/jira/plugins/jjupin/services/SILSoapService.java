package com.dorrizo.jira.plugins.jjupin.services;

/**
 * SOAP web service interface. 
 */
public interface SILSoapService {

	/**
	 * Returns the program's results as strings, or null when the call fails.
	 */
	public String[] execute(String secToken, String programPath, String[] parameters);
}
