/*
 * Web fragment condition that shows the raw parameter menu only when CommonsConfiguration enables
 * raw parameters, regardless of user or context.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration;

/**
 * The condition to determine whether to show the raw parameter menu.
 */
public class ShowRawParametersCondition extends AbstractWebCondition {

    @Override
    public boolean shouldDisplay( ApplicationUser user, JiraHelper helper )
    {
        return CommonsConfiguration.showRawParameters();
    }
}
