// Stand-in for the host's com.atlassian.jira.util.JiraDurationUtils (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

public class JiraDurationUtils {
}
