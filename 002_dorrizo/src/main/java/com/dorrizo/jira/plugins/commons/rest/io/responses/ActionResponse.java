/*
 * Serializable reply for REST actions that carries only an optional error message; the public
 * field becomes an XML element, and the no-argument constructor lets the binding framework
 * instantiate the class.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "ActionResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ActionResponse {
  @XmlElement
  public String error;

  public ActionResponse(String error) {
    this.error = error;
  }

  public ActionResponse() {
  }
}
