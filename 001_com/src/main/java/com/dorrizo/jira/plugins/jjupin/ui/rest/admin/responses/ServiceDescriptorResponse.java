/*
 * Groups service descriptors for a JAXB response together with the position of one of them, which
 * defaults to 0.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "ServiceDescriptorResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@Deprecated
public class ServiceDescriptorResponse {
	
	@XmlElement
	public ServiceSilScriptDescriptorResponse[] services;
	@XmlElement
	public int index;
	
	public ServiceDescriptorResponse() {
		this.services = null;
		this.index = 0;
	}
	
	public ServiceDescriptorResponse(ServiceSilScriptDescriptorResponse [] services) {
		this.services = services;
		this.index = 0;
	}
	
	/**
	 * Walks the array and stores the position of the first service whose id equals id. With ids
	 * [5, 9, 12] and id 9 the index is 1. With no match the index stays 0, the same as a match on
	 * the first entry. A null array or a null element throws a NullPointerException.
	 */
	public ServiceDescriptorResponse(ServiceSilScriptDescriptorResponse [] services, long id) {
		this.services = services;
		this.index = 0;
		int i = 0;
		for (ServiceSilScriptDescriptorResponse service : services) {
			if (service.getId() == id) {
				this.index = i;
				break;
			}
			i++;
		}
	}

	public ServiceSilScriptDescriptorResponse[] getServices() { return services; }

	public void setServices(ServiceSilScriptDescriptorResponse[] services) { this.services = services; }

	public int getIndex() { return index; }

	public void setIndex(int index) { this.index = index; }
}
