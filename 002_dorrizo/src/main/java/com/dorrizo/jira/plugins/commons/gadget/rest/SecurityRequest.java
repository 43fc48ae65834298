/*
 * Request body naming a script id and arrays of users, groups, projects and roles. JAXB binds
 * these public fields alphabetically to control access to that script.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * User controls security access with this request
 */
@XmlRootElement (namespace = "http://jira.dorrizo.com/plugins/commons", name = "SecurityRequest")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SecurityRequest {

	public long scriptid;
	public String[] users;
	public String[] groups;
	public String[] projects;
	public String[] roles;
}
