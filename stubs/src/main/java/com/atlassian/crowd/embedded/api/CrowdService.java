// Stand-in for the host's com.atlassian.crowd.embedded.api.CrowdService (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.OperationNotPermittedException;

public interface CrowdService {
    boolean isUserMemberOfGroup(User user, Group group);

    boolean removeUserFromGroup(User user, Group group) throws OperationNotPermittedException;

    User addUser(User user, String credential) throws OperationNotPermittedException;
}
