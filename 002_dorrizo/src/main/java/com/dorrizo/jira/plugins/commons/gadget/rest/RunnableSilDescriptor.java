/*
 * Carries a stored SIL program between the REST resource and its clients: filled from a
 * DBSilDescriptor for reads, and bound from request bodies for create, update and delete. The id
 * travels as a string, and the resource reads it as 0 (meaning create) when it cannot be parsed.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.vendor.example/plugins/commons", name="RunnableSilDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class RunnableSilDescriptor 
{
	public String id;
	
	public String name;
	
	public String description;
	
	public String execScriptPath;

	public String paramsScriptPath;
	
	/**
	 * The copying constructor never fills this field; it only appears in toString.
	 */
	public String security;

	public RunnableSilDescriptor() { }
	
	public RunnableSilDescriptor(DBSilDescriptor scr)
	{
		this.id = String.valueOf(scr.getId());
		this.name = scr.getName();
		this.description = scr.getDescription();
		this.execScriptPath = scr.getExecScriptPath();
		this.paramsScriptPath = scr.getParamsScriptPath();
	}

	@Override
	public String toString() {
		return String.format("RunnableSilDescriptor [security=%s, id=%s, name=%s, description=%s, execScriptPath=%s, paramsScriptPath=%s]", 
				security, id, name, description,
				execScriptPath, paramsScriptPath);
	}
}
