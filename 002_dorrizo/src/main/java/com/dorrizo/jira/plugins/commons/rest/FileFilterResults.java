package com.dorrizo.jira.plugins.commons.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is the class that encapsulates the file search results sent back by the REST service.
 *
 */

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FileFilterResults {

    /**
     * The list of files matching the search term.
     */
    public List<String> files;

    /**
     * Error information
     */
    public String error;

    /**
     * No-arg constructor
     */
    public FileFilterResults() {
    }

    /**
     * Constructor
     * @param files the list of files to return to the caller
     */
    public FileFilterResults(List<String> files) {
        this.files = files;
    }

    /**
     * Constructor
     * @param error the error message to return to the caller
     */
    public FileFilterResults(String error) {
        this.error = error;
    }
}
