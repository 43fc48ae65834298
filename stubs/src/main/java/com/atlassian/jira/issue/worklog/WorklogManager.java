// Stand-in for the host's com.atlassian.jira.issue.worklog.WorklogManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.worklog;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import java.util.List;

public interface WorklogManager {
    Worklog getById(Long id);

    List<Worklog> getByIssue(Issue issue);

    Worklog create(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent);

    Worklog update(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent);

    boolean delete(User user, Worklog worklog, Long newEstimate, boolean dispatchEvent);
}
