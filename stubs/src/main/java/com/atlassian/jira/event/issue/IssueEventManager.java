// Stand-in for the host's com.atlassian.jira.event.issue.IssueEventManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import java.util.Map;

public interface IssueEventManager {
    void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, User remoteUser);
}
