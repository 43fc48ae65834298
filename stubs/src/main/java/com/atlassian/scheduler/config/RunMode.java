// Stand-in for the host's com.atlassian.scheduler.config.RunMode (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER, RUN_LOCALLY
}
