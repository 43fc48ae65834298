// Stand-in for the host's com.atlassian.jira.event.issue.IssueEvent (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import java.util.Map;

public class IssueEvent {
    private final Issue issue;
    /**
     * Stored, but unlike Jira's IssueEvent, no getParams() returns it.
     */
    private final Map<String, Object> params;
    private final User user;
    private final Long eventTypeId;

    public IssueEvent(Issue issue, Map<String, Object> params, User user, Long eventTypeId) {
        this.issue = issue;
        this.params = params;
        this.user = user;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() {
        return issue;
    }

    public User getUser() {
        return user;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
