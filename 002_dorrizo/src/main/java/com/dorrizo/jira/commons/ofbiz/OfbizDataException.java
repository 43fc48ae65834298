/*
 * Unchecked exception for OfBiz data problems, so callers need not declare it; its constructors
 * pass straight to RuntimeException.
 */
package com.dorrizo.jira.commons.ofbiz;

public class OfbizDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OfbizDataException() {
        super();
    }

    public OfbizDataException(String msg) {
        super(msg);
    }

    public OfbizDataException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
