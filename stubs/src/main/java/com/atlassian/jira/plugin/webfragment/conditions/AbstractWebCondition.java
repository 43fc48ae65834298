// Stand-in for the host's com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition (Jira and its libraries are not rebuilt).
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractWebCondition {
    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
