// Stand-in for the host's com.atlassian.jira.issue.comments.Comment (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public interface Comment {
    Long getId();

    Issue getIssue();

    String getBody();

    ApplicationUser getAuthorApplicationUser();

    ApplicationUser getUpdateAuthorApplicationUser();

    Date getCreated();

    Date getUpdated();

    String getGroupLevel();

    Long getRoleLevelId();

    ProjectRole getRoleLevel();
}
