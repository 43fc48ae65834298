// Stand-in for the host's com.atlassian.jira.issue.status.Status (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.status;

import org.ofbiz.core.entity.GenericValue;

public interface Status {
    String getId();

    String getName();

    GenericValue getGenericValue();
}
