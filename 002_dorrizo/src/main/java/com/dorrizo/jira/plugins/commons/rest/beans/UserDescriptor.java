/*
 * JAXB bean describing a user for REST responses: login name, display name and avatar URI, written
 * as public fields in alphabetical order. The full constructor fills all three fields, and the
 * empty one exists for JAXB.
 */
package com.dorrizo.jira.plugins.commons.rest.beans;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.plugins.example/plugins/commons", name = "UserDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class UserDescriptor {
	@XmlElement
	public String username;
	@XmlElement
	public String displayName;
	@XmlElement
	public URI avatarUrl;
	
	public UserDescriptor() {}

	public UserDescriptor(String username, String displayName, URI avatarUrl) {
		this.username = username;
		this.displayName = displayName;
		this.avatarUrl = avatarUrl;
	}
}
