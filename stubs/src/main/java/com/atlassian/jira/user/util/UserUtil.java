// Stand-in for the host's com.atlassian.jira.user.util.UserUtil (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user.util;

public interface UserUtil {
}
