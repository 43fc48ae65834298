// Stand-in for the host's com.atlassian.jira.permission.PermissionSchemeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.permission;

import com.atlassian.jira.scheme.SchemeManager;

public interface PermissionSchemeManager extends SchemeManager {
}
