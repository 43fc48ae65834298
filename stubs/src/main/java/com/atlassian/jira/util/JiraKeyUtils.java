// Stand-in for the host's com.atlassian.jira.util.JiraKeyUtils (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

public class JiraKeyUtils {
    /**
     * A key is a project key of capital letters, digits and underscores starting with a letter, a dash and a number, e.g. "ABC-12".
     */
    public static boolean validIssueKey(String key) {
        return key != null && key.matches("[A-Z][A-Z0-9_]*-[0-9]+");
    }
}
