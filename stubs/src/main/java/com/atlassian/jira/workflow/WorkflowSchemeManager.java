// Stand-in for the host's com.atlassian.jira.workflow.WorkflowSchemeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.workflow;

import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeManager;
import java.util.Collection;

public interface WorkflowSchemeManager extends SchemeManager {
    Collection<Scheme> getAssociatedSchemes(boolean includeDefault);
}
