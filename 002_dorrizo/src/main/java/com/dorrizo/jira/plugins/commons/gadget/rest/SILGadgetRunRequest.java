/*
 * Request body for running a gadget script: the script id, its parameter pairs, and two long
 * values bound by JAXB through public fields.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/commons", name="SILGadgetRunRequest")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class SILGadgetRunRequest
{
	public long silid;
	public SILGadgetParamDescriptor[] silparams;
	public long ts;
	public long nocache;
}
