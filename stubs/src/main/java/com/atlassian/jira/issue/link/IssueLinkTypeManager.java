// Stand-in for the host's com.atlassian.jira.issue.link.IssueLinkTypeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    Collection<IssueLinkType> getIssueLinkTypesByName(String name);
}
