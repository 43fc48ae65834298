/*
 * Describes a gadget usage for serialization. After the base class fills the type label and
 * intent, the constructor copies user, group, name and description from the entry, which must be a
 * GadgetScript.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.type.GadgetScript;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "WorkflowUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class GadgetSilProgramUsageDescriptor extends AbstractSilProgramUsageDescriptor {

	@XmlElement
	public String user;
	@XmlElement
	public String group;
	@XmlElement
	public String name;
	@XmlElement
	public String description;
	
	public GadgetSilProgramUsageDescriptor (Usage silEntry) {
		// The base constructor runs before the type check, so the label is computed even for an
		// entry that is then rejected.
		super(silEntry);
		
		// Any other Usage implementation is rejected with IllegalArgumentException before the cast
		// below is reached.
		if (!(silEntry instanceof GadgetScript)) {
			throw new IllegalArgumentException("Invalid SIL Entry");
		}		
				
		GadgetScript entry = (GadgetScript) silEntry;
		this.user = entry.getUser();
		this.group = entry.getGroup();
		this.name = entry.getName();
		this.description = entry.getDescription();
	}
}
