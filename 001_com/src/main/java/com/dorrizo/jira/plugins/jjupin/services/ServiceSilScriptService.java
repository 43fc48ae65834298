package com.dorrizo.jira.plugins.jjupin.services;

import java.util.Set;

/**
 * Manages SIL scripts defined as JIRA services.
 */
public interface ServiceSilScriptService {	
	/**
	 * Checks that the path to the script and the user are definitively valid, then
	 * persists the data in the database and refreshes service list in JIRA.
	 * 
	 * @param script The service script.
	 * @return The updated service script. It will contain an ID number.
	 * @throws Exception If anything goes wrong.
	 */
	public ServiceSilScript add(ServiceSilScript script) throws Exception;
	
	/**
	 * Checks the new data and makes sure the services is updated properly.
	 * 
	 * @param script The service script to update.
	 * @throws Exception If anything goes wrong.
	 */
	public void update(ServiceSilScript script) throws Exception;
	
	/**
	 * Deletes the service with the provided ID.
	 * 
	 * @param id The service ID.
	 * @throws Exception If anything goes wrong.
	 */
	public void delete(long id) throws Exception;
	
	/**
	 * Retrieves a service.
	 * 
	 * @param id The service ID.
	 * @return The service.
	 * @throws Exception If anything goes wrong.
	 */
	public ServiceSilScript get(long id) throws Exception;
	
	/**
	 * Returns all services that have been defined with this plugin.
	 * 
	 * @return A possibly null set of services.
	 */
	public Set<ServiceSilScript> getAllServices();
	
	/**
	 * Returns all services that have been defined for the specified path.
	 * 
	 * @param path The script path.
	 * @return A possibly null set of services.
	 */
	public Set<ServiceSilScript> getByPath(String path);
	
	/**
	 * Refreshes all services in JIRA.
	 */
	public void refreshServices();
}
