/*
 * Describes a service usage for serialization. The name and run-as user are copied, and the
 * entry's time is divided by 60000 to give the delay element.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.type.Service;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "WorkflowUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ServiceSilProgramUsageDescriptor extends AbstractSilProgramUsageDescriptor {

	/**
	 * 60 * 1000 = 60000, the divisor applied to the entry's time.
	 */
	private static final int SIXTY_SECONDS = 60*1000;
	
	@XmlElement
	public String name;
	@XmlElement
	public String serviceUser;
	@XmlElement
	public Long delay;
	
	public ServiceSilProgramUsageDescriptor(Usage silEntry) {
		super(silEntry);
		
		if (!(silEntry instanceof Service)) {
			throw new IllegalArgumentException("Invalid SIL Entry");
		}
		
		Service entry = (Service) silEntry;
		
		this.name = entry.getName();
		this.serviceUser = entry.getServiceUser();		
		// A zero time leaves delay null. Otherwise integer division truncates: 300000 gives 5 and
		// 90000 gives 1. The time must be non-null, because it is unboxed for the comparison.
		this.delay = ((entry.getTime() == 0) ? null : entry.getTime() / SIXTY_SECONDS);
	}

}
