/*
 * Describes one scheduled SIL service for a JAXB response: id, name, delay in minutes, script
 * path, pseudo path and running user. The constructor copies the values from a ServiceSilScript
 * and converts the delay, while the setters store whatever they are given.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses;

import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScript;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "ServiceSilScriptDescriptorResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@Deprecated
public class ServiceSilScriptDescriptorResponse {
	/**
	 * 60000 milliseconds is one minute, the unit of the delay sent out.
	 */
	private static final int SIXTY_SECONDS = 60000;
	
	@XmlElement
	public long id;	// value set in the constructor
	@XmlElement
	public String name;
	@XmlElement
	public long delay;
	@XmlElement
	public String path;
	@XmlElement
	public String[] pseudoPath;
	
	@XmlElement
	public String user;
	
	/**
	 * An id of -1 marks a descriptor not built from a script.
	 */
	public ServiceSilScriptDescriptorResponse() {
		id = -1;
		name = null;
		delay = 0;
		path = null;
		user = null;
		pseudoPath = null;
	}

	public ServiceSilScriptDescriptorResponse(ServiceSilScript scriptDescription, String[] pseudoPath) {
		// A null script returns early without this(), so id is left at 0, not -1, with delay 0 and
		// null strings.
		if (scriptDescription == null) return;
		id = scriptDescription.getId();
		name = scriptDescription.getName();
		// Integer division truncates to whole minutes: 90000 gives 1 and 59999 gives 0.
		delay = scriptDescription.getDelay() / SIXTY_SECONDS;
		path = scriptDescription.getPath();
		user = scriptDescription.getUser();
		this.pseudoPath = pseudoPath;
	}

	public long getId() { return id; }

	public void setId(long id) { this.id = id; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }
	
	public long getDelay() { return delay;}
	
	/**
	 * No unit conversion is done here, so the value must already be in minutes.
	 */
	public void setDelay(long delay) { this.delay = delay; }

	public String getPath() { return path; }

	public void setPath(String path) { this.path = path; }

	public String[] getPseudoPath() { return pseudoPath; }

	public void setPseudoPath(String[] pseudoPath) { this.pseudoPath = pseudoPath; }

	public String getUser() {return user;}

	public void setUser(String user) {this.user = user;}
	
}
