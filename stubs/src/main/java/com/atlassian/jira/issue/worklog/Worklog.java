// Stand-in for the host's com.atlassian.jira.issue.worklog.Worklog (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public interface Worklog {
    Long getId();

    Issue getIssue();

    String getAuthorKey();

    ApplicationUser getAuthorObject();

    String getUpdateAuthorKey();

    String getComment();

    String getGroupLevel();

    Long getRoleLevelId();

    Date getStartDate();

    Long getTimeSpent();

    Date getCreated();

    Date getUpdated();
}
