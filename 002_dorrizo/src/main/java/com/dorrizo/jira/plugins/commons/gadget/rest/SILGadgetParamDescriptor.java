/*
 * Holds one name/value pair that a gadget run request passes as a script parameter. It is bound by
 * JAXB through its public fields.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * User can pass JSON object of the following structure: key-value pairs
 */
@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/commons", name="SILGadgetParamDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SILGadgetParamDescriptor
{
	public String name;
	public String value;

	@Override
	public String toString()
	{
		// Formats as ParamDescriptor [name=a, value=b]. Null fields print as "null".
		StringBuilder sb = new StringBuilder("ParamDescriptor [");
		sb
			.append( "name=" ).append( name )
			.append( ", value=" ).append( value )
			.append( "]" );
		return sb.toString();
	}

}
