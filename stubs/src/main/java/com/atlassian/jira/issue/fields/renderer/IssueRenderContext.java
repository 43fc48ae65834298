// Stand-in for the host's com.atlassian.jira.issue.fields.renderer.IssueRenderContext (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public class IssueRenderContext {
    private final Issue issue;

    public IssueRenderContext(Issue issue) {
        this.issue = issue;
    }
}
