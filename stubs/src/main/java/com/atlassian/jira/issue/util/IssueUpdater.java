// Stand-in for the host's com.atlassian.jira.issue.util.IssueUpdater (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.util;

public interface IssueUpdater {
    void doUpdate(IssueUpdateBean issueUpdateBean, boolean generateChangeItems);
}
