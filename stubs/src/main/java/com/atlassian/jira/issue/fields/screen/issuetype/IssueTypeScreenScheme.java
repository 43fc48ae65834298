// Stand-in for the host's com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen.issuetype;

import java.util.Collection;

public interface IssueTypeScreenScheme {
    String getName();

    Collection<IssueTypeScreenSchemeEntity> getEntities();
}
