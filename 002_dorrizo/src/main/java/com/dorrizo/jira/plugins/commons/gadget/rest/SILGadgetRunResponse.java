/*
 * Reply to a run request carrying an execution key and a message. The key is what later heartbeat
 * replies are built around.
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
@XmlRootElement (namespace = "http://jira.dorrizo.com/plugins/commons", name = "SILGadgetRunResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SILGadgetRunResponse {
	@XmlElement
	public int key;

	@XmlElement
	public String message;

	// default constructor (needed by REST)
	public SILGadgetRunResponse()
	{
	}

	public SILGadgetRunResponse( int key, String message ) {
		this.key = key;
		this.message = message;
	}

	public SILGadgetRunResponse( String message ) {
		// Uses key 0 when no execution key is available, for instance for message-only replies.
		this( 0, message );
	}
}
