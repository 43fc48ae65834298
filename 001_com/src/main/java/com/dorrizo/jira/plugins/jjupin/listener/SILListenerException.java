/*
 * Unchecked exception for SIL listener failures; its four constructors pass the message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

public class SILListenerException extends RuntimeException {

    public SILListenerException() {
    }

    public SILListenerException( String message ) {
        super( message );
    }

    public SILListenerException( String message, Throwable cause ) {
        super( message, cause );
    }

    public SILListenerException( Throwable cause ) {
        super( cause );
    }

}
