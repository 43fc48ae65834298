// Stand-in for the host's com.atlassian.scheduler.JobRunner (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
