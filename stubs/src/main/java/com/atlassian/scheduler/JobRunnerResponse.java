// Stand-in for the host's com.atlassian.scheduler.JobRunnerResponse (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler;

public class JobRunnerResponse {
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(true, message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }
}
