// Stand-in for the host's com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);
}
