// Stand-in for the host's com.atlassian.jira.issue.RendererManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager {
    JiraRendererPlugin getRendererForType(String rendererType);
}
