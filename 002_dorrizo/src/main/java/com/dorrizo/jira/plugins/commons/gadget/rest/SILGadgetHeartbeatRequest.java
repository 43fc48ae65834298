/*
 * The request body used to poll an asynchronous script run, where key is the task number returned
 * when the run was started.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.vendor.example/plugins/commons", name="SILGadgetHeartbeatRequest")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class SILGadgetHeartbeatRequest 
{
	public int key;
	public long ts;
}
