// Stand-in for the host's com.atlassian.jira.issue.link.IssueLinkType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    Long getId();

    String getName();

    String getInward();

    String getOutward();
}
