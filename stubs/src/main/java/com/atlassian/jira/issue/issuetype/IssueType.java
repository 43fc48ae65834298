// Stand-in for the host's com.atlassian.jira.issue.issuetype.IssueType (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.issuetype;

import org.ofbiz.core.entity.GenericValue;

public interface IssueType {
    String getId();

    String getName();

    String getNameTranslation();

    GenericValue getGenericValue();
}
