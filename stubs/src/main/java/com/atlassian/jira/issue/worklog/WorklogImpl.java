// Stand-in for the host's com.atlassian.jira.issue.worklog.WorklogImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public class WorklogImpl implements Worklog {
    private final WorklogManager worklogManager;
    private final Issue issue;
    private final Long id;
    private final String authorKey;
    private final String comment;
    private final Date startDate;
    private final String groupLevel;
    private final Long roleLevelId;
    private final Long timeSpent;
    private final String updateAuthorKey;
    private final Date created;
    private final Date updated;

    /**
     * A worklog made now, updated by its author.
     */
    public WorklogImpl(WorklogManager worklogManager, Issue issue, Long id, String authorKey, String comment, Date startDate,
            String groupLevel, Long roleLevelId, Long timeSpent) {
        this(worklogManager, issue, id, authorKey, comment, startDate, groupLevel, roleLevelId, timeSpent, authorKey, null, null);
    }

    /**
     * @param timeSpent in seconds
     */
    public WorklogImpl(WorklogManager worklogManager, Issue issue, Long id, String authorKey, String comment, Date startDate,
            String groupLevel, Long roleLevelId, Long timeSpent, String updateAuthorKey, Date created, Date updated) {
        this.worklogManager = worklogManager;
        this.issue = issue;
        this.id = id;
        this.authorKey = authorKey;
        this.comment = comment;
        this.startDate = startDate;
        this.groupLevel = groupLevel;
        this.roleLevelId = roleLevelId;
        this.timeSpent = timeSpent;
        this.updateAuthorKey = updateAuthorKey;
        this.created = created != null ? created : new Date();
        this.updated = updated != null ? updated : this.created;
    }

    public Long getId() {
        return id;
    }

    public Issue getIssue() {
        return issue;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public ApplicationUser getAuthorObject() {
        return authorKey != null ? ComponentAccessor.getUserManager().getUserByKey(authorKey) : null;
    }

    public String getUpdateAuthorKey() {
        return updateAuthorKey;
    }

    public String getComment() {
        return comment;
    }

    public String getGroupLevel() {
        return groupLevel;
    }

    public Long getRoleLevelId() {
        return roleLevelId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }
}
