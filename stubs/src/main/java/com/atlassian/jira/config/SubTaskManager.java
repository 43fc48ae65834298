// Stand-in for the host's com.atlassian.jira.config.SubTaskManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.config;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import java.util.Collection;

public interface SubTaskManager {
    void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User remoteUser) throws CreateException;

    Collection<Issue> getSubTaskObjects(Issue issue);

    void moveSubTask(Issue parentIssue, Long currentSequence, Long sequence);
}
