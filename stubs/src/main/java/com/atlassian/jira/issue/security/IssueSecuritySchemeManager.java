// Stand-in for the host's com.atlassian.jira.issue.security.IssueSecuritySchemeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.security;

import com.atlassian.jira.scheme.SchemeManager;

public interface IssueSecuritySchemeManager extends SchemeManager {
}
