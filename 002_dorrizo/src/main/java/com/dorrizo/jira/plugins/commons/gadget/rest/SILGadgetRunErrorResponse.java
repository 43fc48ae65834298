/*
 * Carries an error text and an optional explanation that JAXB serializes when a gadget run fails.
 * The no-argument constructor exists for the REST binding.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response on run
 */
@XmlRootElement (namespace = "http://jira.dorrizo.com/plugins/commons", name = "SILGadgetRunErrorResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SILGadgetRunErrorResponse
{
	@XmlElement
	public String error;

	@XmlElement
	public String explanation;

	public SILGadgetRunErrorResponse(String error, String explanation)
	{
		this.error = error;
		this.explanation = explanation;
	}

	public SILGadgetRunErrorResponse(String error)
	{
		// Leaves explanation null, so only the error text is set.
		this(error, null);
	}

	// default constructor (needed by REST)
	public SILGadgetRunErrorResponse()
	{
	}
}
