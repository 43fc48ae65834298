// Stand-in for the host's com.atlassian.sal.api.lifecycle.LifecycleAware (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();
}
