// Stand-in for the host's com.atlassian.core.user.preferences.Preferences (Jira and its libraries are not rebuilt).
package com.atlassian.core.user.preferences;

import com.atlassian.core.AtlassianCoreException;

public interface Preferences {
    String getString(String key);

    void setString(String key, String value) throws AtlassianCoreException;
}
