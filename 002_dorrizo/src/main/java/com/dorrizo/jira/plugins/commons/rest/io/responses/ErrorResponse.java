package com.dorrizo.jira.plugins.commons.rest.io.responses;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A response that carries only an error message, in the error field of ActionResponse.
 */
@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "ErrorResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ErrorResponse extends ActionResponse {

  public ErrorResponse(String error) {
    super(error);
  }

  public ErrorResponse() {
  }
}
