// Stand-in for the host's com.atlassian.scheduler.JobRunnerRequest (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import java.util.Date;

public interface JobRunnerRequest {
    Date getStartTime();

    JobId getJobId();

    JobConfig getJobConfig();
}
