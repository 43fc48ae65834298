// Stand-in for the host's com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;

public interface IssueTypeScreenSchemeEntity {
    String getIssueTypeId();

    FieldScreenScheme getFieldScreenScheme();
}
