/*
 * Holds the outcome of one gadget script run: either the script's output strings, or an error text
 * with the throwable behind it.
 */
package com.dorrizo.jira.plugins.commons.gadget.threading;

public class AsyncSILRunnerOutcome {

    private String[] results;
    private String error;
    private Throwable exception;

    AsyncSILRunnerOutcome(String[] results, String error, Throwable exception) {
        // Results are never null: error outcomes get an empty array, so callers can iterate
        // without a check.
        this.results = results == null ? new String[0] : results;
        this.error = error;
        this.exception = exception;
    }

    public AsyncSILRunnerOutcome(String[] results) {
        this(results, null, null);
    }

    public AsyncSILRunnerOutcome(String error, Throwable exception) {
        this(null, error, exception);
    }

    public AsyncSILRunnerOutcome(Throwable exception) {
        // The error text is the throwable's own message, which may be null.
        this(null, exception.getMessage(), exception);
    }

    public String[] getResults() {
        return results;
    }

    public String getError() {
        return error;
    }

    public Throwable getException() {
        return exception;
    }

}
