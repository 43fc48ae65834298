/*
 * Base of the usage descriptors serialized through JAXB: public fields become XML elements in
 * alphabetical order, and every subclass inherits a type label and an intent. The deprecated
 * constructor derives the label from the entry's program type through translateType, while the
 * other accepts a ready-made label from the subclass.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "WorkflowUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class AbstractSilProgramUsageDescriptor {

	@XmlElement
	public String type;
	@XmlElement
	public String intent;
	
	
	@Deprecated 
	public AbstractSilProgramUsageDescriptor (Usage silEntry) {
		// An entry with no program type gets a null label rather than "N/A".
		this.type = (null != silEntry.getType() ? translateType(silEntry.getType()) : null);
		this.intent = silEntry.getIntent();
	}
	
	public AbstractSilProgramUsageDescriptor (Usage silEntry, String type) {
		this.type = type;
		this.intent = silEntry.getIntent();
	}
	
	/**
	 * Maps a program type to its display label; for example, SIL_SERVICE gives "Service", and any
	 * constant not listed gives "N/A".
	 */
	private String translateType(SilProgramType type) {
		switch (type) {
			case SIL_CONDITION : return "Condition";
			case SIL_POST_FUNCTION : return "Post Function";
			case SIL_VALIDATOR : return "Validator";
			
			case SIL_GADGET : return "Gadget";
			case SIL_SERVICE : return "Service";
			case SIL_LISTENER : return "Listener";
			case SIL_LIVE_FIELDS_CONFIG : return "Live Validator";
			case SIL_INCLUDED_FILE : return "Included";
			case CF_CONFIG : return "CF Configuration";
						
			default : return "N/A";
		}
	}
}
