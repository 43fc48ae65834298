// Stand-in for the host's com.atlassian.jira.issue.util.IssueUpdateBean (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import java.util.Collection;

public class IssueUpdateBean {
    private final Issue changedIssue;
    private final Issue originalIssue;
    private final Long eventTypeId;
    private final User user;
    private Collection<ChangeItemBean> changeItems;
    private boolean dispatchEvent = true;
    private final boolean sendMail;

    public IssueUpdateBean(Issue changedIssue, Issue originalIssue, Long eventTypeId, User user) {
        this(changedIssue, originalIssue, eventTypeId, user, true, false);
    }

    /**
     * This stub ignores subtasksUpdated and has no getters for originalIssue or sendMail; Jira's
     * bean keeps all three and exposes them.
     */
    public IssueUpdateBean(Issue changedIssue, Issue originalIssue, Long eventTypeId, User user, boolean sendMail, boolean subtasksUpdated) {
        this.changedIssue = changedIssue;
        this.originalIssue = originalIssue;
        this.eventTypeId = eventTypeId;
        this.user = user;
        this.sendMail = sendMail;
    }

    public Issue getChangedIssue() {
        return changedIssue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public User getUser() {
        return user;
    }

    public Collection<ChangeItemBean> getChangeItems() {
        return changeItems;
    }

    public boolean isDispatchEvent() {
        return dispatchEvent;
    }

    public void setChangeItems(Collection<ChangeItemBean> changeItems) {
        this.changeItems = changeItems;
    }

    public void setDispatchEvent(boolean dispatchEvent) {
        this.dispatchEvent = dispatchEvent;
    }
}
