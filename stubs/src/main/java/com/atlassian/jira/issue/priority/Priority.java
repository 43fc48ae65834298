// Stand-in for the host's com.atlassian.jira.issue.priority.Priority (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.priority;

import org.ofbiz.core.entity.GenericValue;

public interface Priority {
    String getId();

    String getName();

    GenericValue getGenericValue();
}
