// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.workflow.loader.ActionDescriptor;

public interface FieldScreenRendererFactory {
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, ActionDescriptor actionDescriptor);
}
