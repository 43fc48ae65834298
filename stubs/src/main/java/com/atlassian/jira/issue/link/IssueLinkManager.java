// Stand-in for the host's com.atlassian.jira.issue.link.IssueLinkManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;

public interface IssueLinkManager {
    void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, User remoteUser) throws CreateException;

    IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId);

    void removeIssueLink(IssueLink issueLink, User remoteUser) throws RemoveException;

    LinkCollection getLinkCollectionOverrideSecurity(Issue issue);

    void clearCache();
}
