/*
 * Describes one listener SIL script for a JAXB response: its id, path, pseudo path, running user
 * and the name of its event. The constructor turns the script's stored event into a readable name
 * by asking the silEventService bean, so building one needs the application context to be
 * available. Fields are public and also have getters and setters.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses;

import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventService;
import com.dorrizo.jira.plugins.jjupin.listener.SILEventType;
import com.dorrizo.jira.plugins.jjupin.utils.ApplicationContextProvider;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "ListenerSilScriptDescriptorResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@Deprecated
public class ListenerSilScriptDescriptorResponse {
	
	@XmlElement
	public long id;	// value set in the constructor
	@XmlElement
	public String path;
	@XmlElement
	public String[] pseudoPath;
	@XmlElement
	public String user;
	@XmlElement
	public String event;
	
	public ListenerSilScriptDescriptorResponse() {
		// An id of -1 marks an empty descriptor built by JAXB or by hand.
		id = -1;
		path = null;
		user = null;
		event = null;
		pseudoPath = null;
	}
	
	public ListenerSilScriptDescriptorResponse(ListenerSilScript listenerSilScript, String[] pseudoPath) {
		// A null script returns early without this(), so the fields keep Java defaults: id is 0,
		// not -1, and the strings are null.
		if (listenerSilScript == null) return;
		id = listenerSilScript.getId();
		this.path = listenerSilScript.getPath();
		this.user = listenerSilScript.getUser();
		this.pseudoPath = pseudoPath;
		// The bean is looked up again on each construction rather than held.
		SILEventService eventService = ApplicationContextProvider.getBean("silEventService", SILEventService.class);
		SILEventType et = eventService.getSILEventType(listenerSilScript.getEvent());
		// An event the service does not recognise yields a null name instead of an error.
		this.event = et != null ? et.getName() : null;
	}
	
	public String[] getPseudoPath() { return pseudoPath; }
	
	public void setPseudoPath(String [] pseudoPath) { this.pseudoPath = pseudoPath; }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}
}
