// Stand-in for the host's com.atlassian.jira.issue.link.LinkCollection (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface LinkCollection {
    Set<IssueLinkType> getLinkTypes();

    List<Issue> getInwardIssues(String linkName);

    List<Issue> getOutwardIssues(String linkName);

    Collection<Issue> getAllIssues();
}
