/*
 * A SIL service as the plugin's REST layer exchanges it: id, name, script path, the delay as a SIL
 * interval, and the user it runs as. JAXB serializes it from its public fields, with the elements
 * in alphabetical order.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.service;

import com.dorrizo.jira.plugins.commons.rest.beans.UserDescriptor;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "SilServiceDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SilServiceDescriptor {

    @XmlElement
    public long id;

    @XmlElement
    public String name;

    @XmlElement
    public String path;

    /**
     * The delay between two runs, as a SIL time interval (e.g. "1h 30m").
     */
    @XmlElement
    public String interval;

    @XmlElement
    public UserDescriptor user;

    public SilServiceDescriptor(long id, String name, String path, String interval, UserDescriptor user) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.interval = interval;
        this.user = user;
    }

    /**
     * JAXB needs this empty constructor to build the bean before it sets the fields from a
     * request.
     */
    public SilServiceDescriptor() {}

    @Override
    public String toString() {
        // Only the user's username is printed, and null when no user is set, so a descriptor
        // without a user still prints.
        return String.format("SilServiceDescriptor [id=%s, name=%s, path=%s, interval=%s, user=%s]", id, name, path,
                interval, user != null ? user.username : null);
    }
}
