package com.dorrizo.jira.plugins.commons.rest;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Encapsulates the SIL script check result.
 *
 */
@XmlRootElement(namespace = "http://jira.plugins.example/plugins/siscriptcf", name = "CheckerResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class ScriptCheckerResponse {

    /**
     * Error description or <code>null</code>.
     */
    @XmlElement
    public String error;

    /**
     * Error line in the script.
     */
    @XmlElement
    public int errLine;

    /**
     * Constructor.
     * @param error error description
     * @param errLine error line
     */
    public ScriptCheckerResponse(String error, int errLine) {
        this.error = error;
        this.errLine = errLine;
    }

    /**
     * Constructor without an error line.
     * @param error error description
     */
    public ScriptCheckerResponse(String error) {
        this.error = error;
    }

    /** no arg constructor. */
    public ScriptCheckerResponse() {
    }
}
