package com.dorrizo.jira.plugins.jjupin.listener;

/**
 * Unchecked exception that ListenerSilScriptServiceImpl throws when a script's run-as user cannot
 * be resolved or when running the script fails, wrapping the cause.
 */
public class ListenerSilScriptException extends RuntimeException {
    
	private static final long serialVersionUID = 1L;

	public ListenerSilScriptException() {
    }

    public ListenerSilScriptException(String message) {
        super(message);
    }

    public ListenerSilScriptException(Throwable cause) {
        super(cause);
    }

    public ListenerSilScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
