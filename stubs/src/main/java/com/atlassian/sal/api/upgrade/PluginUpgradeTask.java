// Stand-in for the host's com.atlassian.sal.api.upgrade.PluginUpgradeTask (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.upgrade;

import java.util.Collection;

import com.atlassian.sal.api.message.Message;

public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
