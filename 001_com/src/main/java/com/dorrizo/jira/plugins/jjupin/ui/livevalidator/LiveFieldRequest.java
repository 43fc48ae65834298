/*
 * JSON body posted by the browser for field events and instant hooks, naming the page, field and
 * event, plus the values that hook scripts receive as input parameters.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/jjupin", name="LiveFieldRequest")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LiveFieldRequest {
	@XmlElement
	public String pageId;
	
	@XmlElement
	public String field;
	
	@XmlElement
	public String event;
	
	@XmlElement
	public String currentValue;
	
	/**
	 * Joined with '|' into a single eventData script parameter.
	 */
	@XmlElement
	public String[] eventData;
	
	/**
	 * Each entry becomes a script parameter of the same name, so an entry keyed screen overrides
	 * the screen parameter.
	 */
	@XmlElement
	public Map<String, String> watchedFieldsValues;
	
	@XmlElement
	public String screen;
}
