/*
 * Describes a live-field usage for serialization by adding the configuration name, taken from an
 * entry that must be a LiveField, to the base type label and intent.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.type.LiveField;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "WorkflowUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LiveFieldSilProgramUsageDescriptor extends AbstractSilProgramUsageDescriptor {

	@XmlElement
	public String lfConfig;
	
	public LiveFieldSilProgramUsageDescriptor (Usage silEntry) {		
		super(silEntry);
		
		// Other kinds of Usage raise IllegalArgumentException here, so callers must dispatch on
		// the entry's kind first, as the descriptor factory does.
		if (!(silEntry instanceof LiveField)) {
			throw new IllegalArgumentException("Invalid SIL Entry");
		}
		
		LiveField entry = (LiveField) silEntry;
		
		this.lfConfig = entry.getConfigName();
	}
}
