/*
 * A scheduled SIL job as the plugin's REST layer exchanges it: its id, key, schedule and next run.
 * JAXB reads and writes the public fields and puts the elements in alphabetical order.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.service;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "SilScheduledJobDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SilScheduledJobDescriptor {

    @XmlElement
    public long id;

    @XmlElement
    public String key;

    @XmlElement
    public String schedule;

    /**
     * The next run, formatted "yyyy-MM-dd HH:mm:ss".
     */
    @XmlElement
    public String nextRun;

    public SilScheduledJobDescriptor(long id, String key, String schedule, String nextRun) {
        this.id = id;
        this.key = key;
        this.schedule = schedule;
        this.nextRun = nextRun;
    }

    /**
     * JAXB uses the no-argument constructor to create the bean before it fills the public fields
     * from a request body.
     */
    public SilScheduledJobDescriptor() {}
}
