/*
 * One-flag JAXB bean saying whether the listener is enabled. It is returned by GET
 * /listener/status and read as the body of POST /listener/status.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.listener;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "ListenerStatus")
@XmlAccessorType (XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder (XmlAccessOrder.ALPHABETICAL)
public class ListenerStatus {
	@XmlElement
    public boolean enabled;

    // Needed by JAXB to build the bean when reading a request body.
    public ListenerStatus () {
    }

    public ListenerStatus (boolean enabled) {
        this.enabled = enabled;
    }
}
