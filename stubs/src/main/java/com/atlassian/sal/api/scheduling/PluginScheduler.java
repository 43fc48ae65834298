// Stand-in for the host's com.atlassian.sal.api.scheduling.PluginScheduler (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.scheduling;

public interface PluginScheduler {
}
