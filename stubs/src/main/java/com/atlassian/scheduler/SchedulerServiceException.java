// Stand-in for the host's com.atlassian.scheduler.SchedulerServiceException (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
