// Stand-in for the host's com.atlassian.upm.UpmScheduler (Jira and its libraries are not rebuilt).
package com.atlassian.upm;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import java.util.Map;

public abstract class UpmScheduler {
    protected static final Long ONE_DAY = 24L * 60 * 60 * 1000;

    public UpmScheduler(PluginScheduler pluginScheduler, EventPublisher eventPublisher) {
    }

    public abstract Map<String, Object> getJobData();

    public abstract PluginJob getPluginJob();
}
