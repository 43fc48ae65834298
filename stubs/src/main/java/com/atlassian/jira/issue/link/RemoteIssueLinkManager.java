// Stand-in for the host's com.atlassian.jira.issue.link.RemoteIssueLinkManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import java.util.List;

public interface RemoteIssueLinkManager {
    RemoteIssueLink getRemoteIssueLink(Long remoteIssueLinkId);

    List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue);

    RemoteIssueLink createRemoteIssueLink(RemoteIssueLink remoteIssueLink, User user) throws CreateException;

    void removeRemoteIssueLink(Long remoteIssueLinkId, User user);
}
