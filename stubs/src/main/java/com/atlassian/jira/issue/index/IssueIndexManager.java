// Stand-in for the host's com.atlassian.jira.issue.index.IssueIndexManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.context.Context;

public interface IssueIndexManager {
    void reIndex(Issue issue) throws IndexException;

    long reIndexAll(Context context);

    void deIndex(Issue issue) throws IndexException;

    void release();
}
