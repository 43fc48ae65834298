// Stand-in for the host's com.atlassian.jira.user.util.UserKeyStore (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user.util;

public interface UserKeyStore {
    String getKeyForUsername(String username);
}
