// Stand-in for the host's com.atlassian.jira.notification.NotificationSchemeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.notification;

import com.atlassian.jira.scheme.SchemeManager;

public interface NotificationSchemeManager extends SchemeManager {
}
