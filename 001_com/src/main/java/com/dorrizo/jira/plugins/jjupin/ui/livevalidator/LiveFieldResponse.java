/*
 * Reply to event and instant-hook calls, carrying either the inherited actions and descriptors or
 * an error message. The default constructor leaves every field null for the service to fill.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/jjupin", name="LiveFieldResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LiveFieldResponse extends GenericLiveFieldResponse{
	@XmlElement
	public String error;

	public LiveFieldResponse() {
		super();
	}

	/**
	 * Error form; descriptors are left untouched and so remain null.
	 */
	public LiveFieldResponse(String error) {
		super();
		this.error = error;
		this.actions = null;
	}
	
	/**
	 * Arguments come as actions then descriptors, the reverse of the LivePageConfigurationResponse
	 * constructor.
	 */
	public LiveFieldResponse(List<LiveAction> actions,
			List<LiveFieldDescriptor> descriptors) {
		super();
		this.actions = actions;
		this.descriptors = descriptors;
		this.error = null;
	}

	@Override
	public String toString() {
		return "LiveFieldResponse [error=" + error + ", actions=" + actions
				+ ", descriptors=" + descriptors + "]";
	}
	
}
