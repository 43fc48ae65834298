// Stand-in for the host's com.atlassian.scheduler.status.JobDetails (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface JobDetails {
    JobId getJobId();

    Map<String, Serializable> getParameters();

    Date getNextRunTime();
}
