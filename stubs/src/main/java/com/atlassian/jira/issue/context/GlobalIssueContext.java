// Stand-in for the host's com.atlassian.jira.issue.context.GlobalIssueContext (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.context;

public class GlobalIssueContext implements JiraContextNode {
    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }
}
