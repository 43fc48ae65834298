// Stand-in for the host's com.atlassian.jira.issue.security.IssueSecurityLevelManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import java.util.List;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public interface IssueSecurityLevelManager {
    List<IssueSecurityLevel> getIssueSecurityLevels(long schemeId);

    GenericValue getIssueSecurityLevel(Long id) throws GenericEntityException;

    String getIssueSecurityName(Long id);

    List<IssueSecurityLevel> getUsersSecurityLevels(Project project, User user);
}
