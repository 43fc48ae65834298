// Stand-in for the host's com.atlassian.jira.issue.IssueManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;

/**
 * Declares only a subset of Jira's IssueManager methods.
 */
public interface IssueManager {
    MutableIssue getIssueObject(String key);

    MutableIssue getIssueObject(Long id);

    Issue createIssueObject(User remoteUser, Issue issue) throws CreateException;

    Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);

    void deleteIssue(User user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) throws RemoveException;
}
