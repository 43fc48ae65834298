/*
 * Unchecked exception with constructors taking a message, a message and a cause, or only a cause,
 * so throwing methods need not declare it.
 */
package com.dorrizo.jira.commons.jira.utils;

public class JiraOperationException extends RuntimeException{

    public JiraOperationException(String msg) {
        super(msg);
    }
    
    public JiraOperationException(String msg, Throwable ex) {
        super(msg,ex);
    }
    
    public JiraOperationException(Throwable ex) {
        super(ex);
    }
}
