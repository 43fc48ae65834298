// Stand-in for the host's com.atlassian.jira.project.AssigneeTypes (Jira and its libraries are not rebuilt).
package com.atlassian.jira.project;

public class AssigneeTypes {
    public static final long PROJECT_LEAD = 2;
    public static final long UNASSIGNED = 3;
}
