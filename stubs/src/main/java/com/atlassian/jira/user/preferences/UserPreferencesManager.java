// Stand-in for the host's com.atlassian.jira.user.preferences.UserPreferencesManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user.preferences;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.jira.user.ApplicationUser;

public interface UserPreferencesManager {
    Preferences getExtendedPreferences(ApplicationUser user);
}
