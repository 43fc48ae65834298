/*
 * Describes a listener usage for serialization, copying the event name and the user the listener
 * runs as from an entry that must be a Listener.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.type.Listener;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "WorkflowUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ListenerSilProgramUsageDescriptor extends AbstractSilProgramUsageDescriptor {

	@XmlElement
	public String listenerUser;
	@XmlElement
	public String event;
	
	public ListenerSilProgramUsageDescriptor (Usage silEntry) {		
		super(silEntry);
		
		if (!(silEntry instanceof Listener)) {
			throw new IllegalArgumentException("Invalid SIL Entry");
		}
		
		Listener entry = (Listener) silEntry;
		
		this.event = entry.getEventName();
		// The user is filled in only when an event is known. With no event, both fields stay null;
		// with an event but no user, the user reads "Calling User".
		if (null != this.event) {
			this.listenerUser = null != entry.getListenerUser() ? entry.getListenerUser() : "Calling User";
		}
	}

}
