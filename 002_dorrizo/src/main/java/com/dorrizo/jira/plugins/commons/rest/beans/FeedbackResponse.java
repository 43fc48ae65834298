/*
 * JAXB bean for the result of a form submission, with its public fields written in alphabetical
 * order. One constructor fills only the success message; the other fills the error and a map of
 * field names to messages, and the fields it does not set stay null.
 */
package com.dorrizo.jira.plugins.commons.rest.beans;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.plugins.example/plugins/commons", name = "FeedbackResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class FeedbackResponse {
	@XmlElement
	public String success;
	@XmlElement
	public String error;
	@XmlElement
	public Map<String, String> fieldErrors;

	/**
	 * JAXB needs this no-argument constructor to create the bean.
	 */
	public FeedbackResponse() {}

	public FeedbackResponse(String success) {
		this.success = success;
	}

	public FeedbackResponse(String error, Map<String, String> fieldErrors) {
		this.error = error;
		this.fieldErrors = fieldErrors;
	}
}
