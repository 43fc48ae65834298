// Stand-in for the host's com.atlassian.jira.issue.resolution.Resolution (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.resolution;

import org.ofbiz.core.entity.GenericValue;

public interface Resolution {
    String getId();

    String getName();

    GenericValue getGenericValue();
}
