// Stand-in for the host's com.atlassian.jira.security.GlobalPermissionManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.Group;
import java.util.Collection;

public interface GlobalPermissionManager {
    Collection<Group> getGroupsWithPermission(int permissionId);
}
