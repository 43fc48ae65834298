/*
 * Copies a live-fields configuration's id, name, description and SIL script path into public
 * fields that JAXB writes in alphabetical order under a namespaced root element; the REST service
 * returns it as a response body.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator.config;

import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://xmlns.example/plugins/jjupin", name = "LiveFieldConfigDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LiveFieldConfigDescriptor {
    @XmlElement
    public long id;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public String silScriptPath;

    /**
     * Values are read once here, so later changes to the configuration object do not show in this
     * descriptor; a null config fails on the first getter.
     */
    public LiveFieldConfigDescriptor(final LiveFieldsConfiguration config) {
        this.id = config.getId();
        this.name = config.getName();
        this.description = config.getDescription();
        this.silScriptPath = config.getSilScriptPath();
    }
}
