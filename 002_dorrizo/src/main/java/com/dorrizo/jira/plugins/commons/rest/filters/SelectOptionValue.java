/*
 * JAXB key and label pair for one option of a select control, serialised as public fields in
 * alphabetical order. It sits in its own XML namespace, unlike the beans in the beans package.
 */
package com.dorrizo.jira.plugins.commons.rest.filters;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.plugins.example/plugins/jjupin", name = "SelectOptionValue")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SelectOptionValue {
	@XmlElement
	public String key;
	@XmlElement
	public String option;
	
	public SelectOptionValue() {}
	public SelectOptionValue(String key, String option) {
		this.key = key;
		this.option = option;
	}
}
