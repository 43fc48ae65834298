/*
 * Reply to page initialisation, carrying either an error or the page id together with the actions
 * and hook descriptors produced by the project's initial script.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/jjupin", name="LivePageConfigurationResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LivePageConfigurationResponse extends GenericLiveFieldResponse{
	@XmlElement
	public String error;
	/**
	 * Set only when an issue or project was resolved; the browser sends it back as pageId on event
	 * requests so that the matching hook store is found.
	 */
	@XmlElement
	public String pageId;

	public LivePageConfigurationResponse() {
		super();
	}

	public LivePageConfigurationResponse(String error) {
		super();
		this.error = error;
		this.descriptors = null;
		this.actions = null;
	}
	
	
	/**
	 * Arguments come as descriptors then actions, the opposite order to the LiveFieldResponse
	 * constructor.
	 */
	public LivePageConfigurationResponse(
			List<LiveFieldDescriptor> descriptors, List<LiveAction> actions) {
		super();
		this.descriptors = descriptors;
		this.actions = actions;
		this.error = null;
	}

	@Override
	public String toString() {
		return "LivePageConfigurationResponse [error=" + error + ", pageId="
				+ pageId + ", actions=" + actions + ", descriptors="
				+ descriptors + "]";
	}
	
}
