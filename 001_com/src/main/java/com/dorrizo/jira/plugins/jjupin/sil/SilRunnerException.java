/*
 * Unchecked exception for SIL runner failures; the workflow factory wraps file read and write
 * errors in it.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

/**
 * Carries generic SIL runner failures.
 */
public class SilRunnerException extends RuntimeException {

    public SilRunnerException(String msg) {
        super(msg);
    }

    public SilRunnerException(String msg, Throwable t) {
        super(msg, t);
    }
}
