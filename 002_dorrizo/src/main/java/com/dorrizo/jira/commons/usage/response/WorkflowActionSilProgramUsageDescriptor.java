/*
 * Describes a condition, validator or post-function usage for serialization by recording the
 * workflow name and the transition name from an entry that must be a WorkflowAction.
 */
package com.dorrizo.jira.commons.usage.response;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.type.WorkflowAction;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "WorkflowUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class WorkflowActionSilProgramUsageDescriptor  extends AbstractSilProgramUsageDescriptor {

	@XmlElement
	public String workflow;
	@XmlElement
	public String transition;
	
	public WorkflowActionSilProgramUsageDescriptor (Usage silEntry) {
		super(silEntry);
		
		// Other kinds of Usage are rejected before the cast, with the same message as the sibling
		// descriptors.
		if (!(silEntry instanceof WorkflowAction)) {
			throw new IllegalArgumentException("Invalid SIL Entry");
		}
		
		WorkflowAction entry = (WorkflowAction) silEntry;
	
		// A missing workflow or transition leaves the matching element null instead of failing.
		this.workflow = (null != entry.getWf() ? computeWfName(entry.getWf()): null);
		this.transition = (null != entry.getAd() ? entry.getAd().getName() : null);
	}

	/**
	 * Appends a marker for drafts: a draft named "Approval" becomes "Approval (Draft)", while
	 * other workflows keep their plain name.
	 */
	private String computeWfName(JiraWorkflow wf){
		StringBuilder sb = new StringBuilder();
		sb.append(wf.getName());
		if(wf.isDraftWorkflow()){
			sb.append(" (Draft)");
		}
		return sb.toString();
	}
	
}
