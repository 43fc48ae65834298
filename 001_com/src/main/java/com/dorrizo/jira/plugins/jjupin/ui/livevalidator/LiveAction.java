/*
 * Wraps one field action for the browser: the constructor renders the action to a JavaScript
 * snippet once, and only that script string is serialized.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.dorrizo.com/plugins/jjupin", name="LiveAction")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class LiveAction {

	@XmlElement
	public String script;
	
	/**
	 * The script is captured here, so changes made to the FieldAction after construction are not
	 * reflected in the reply.
	 */
	public LiveAction(FieldAction fa) {
		script = fa.toJavaScript();
	}
}
