// Stand-in for the host's com.atlassian.jira.projectconfig.util.ServletRequestProjectConfigRequestCache (Jira and its libraries are not rebuilt).
package com.atlassian.jira.projectconfig.util;

public class ServletRequestProjectConfigRequestCache {
}
