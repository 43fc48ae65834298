/*
 * JAXB bean exchanged by the JSON script endpoints. On input the add and update endpoints read
 * user.username, eventId and path, and ignore id and eventName. On output every field is filled,
 * with eventName taken from the resolved event type.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.listener;

import com.dorrizo.jira.plugins.commons.rest.beans.UserDescriptor;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "ListenerScript")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ListenerScript {

	@XmlElement
    public long id;
    
	/**
	 * On output the username is null for a blank stored user and empty for one that no longer
	 * resolves.
	 */
	@XmlElement
    public UserDescriptor user;
    
	@XmlElement
    public long eventId;
    
	@XmlElement
    public String eventName;
    
	@XmlElement
    public String path;

    public ListenerScript (long id, UserDescriptor user, long eventId, String eventName, String path) {
        this.id = id;
        this.user = user;
        this.eventId = eventId;
        this.eventName = eventName;
        this.path = path;
    }

    /**
     * Needed by JAXB to build the bean from a request body.
     */
    public ListenerScript () {}
}
