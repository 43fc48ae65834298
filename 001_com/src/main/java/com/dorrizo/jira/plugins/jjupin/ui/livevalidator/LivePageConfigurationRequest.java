/*
 * JSON body for page initialisation. The service uses issueKey when it is not blank and otherwise
 * project, which may hold a numeric id, a key or a name; screen is passed to the initial script.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/jjupin", name="LivePageConfigurationRequest")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LivePageConfigurationRequest {
	@XmlElement
	public String project;
	@XmlElement
	public String issueKey;
	@XmlElement
	public String screen;
	
}
