// Stand-in for the host's com.atlassian.sal.api.scheduling.PluginJob (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.scheduling;

import java.util.Map;

public interface PluginJob {
    void execute(Map<String, Object> jobDataMap);
}
