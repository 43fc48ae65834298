// Stand-in for the host's com.atlassian.jira.config.ConstantsManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import java.util.Collection;

/**
 * Declares only a subset of Jira's ConstantsManager methods.
 */
public interface ConstantsManager {
    Collection<IssueType> getAllIssueTypeObjects();

    IssueType getIssueTypeObject(String id);

    Collection<Priority> getPriorityObjects();

    Priority getPriorityObject(String id);

    Collection<Resolution> getResolutionObjects();

    Status getStatusObject(String id);

    Status getStatusByName(String name);
}
