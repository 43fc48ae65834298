// Stand-in for the host's com.atlassian.jira.user.util.UserUtilImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;

public class UserUtilImpl implements UserUtil {
    /**
     * Adds an active user to the host's user directory, and tells no one.
     */
    public User createUserNoNotification(String username, String password, String emailAddress, String displayName)
            throws PermissionException, CreateException {
        User user = ImmutableUser.newUser().name(username).displayName(displayName).emailAddress(emailAddress).active(true).toUser();
        try {
            return ComponentAccessor.getCrowdService().addUser(user, password);
        } catch (OperationNotPermittedException e) {
            throw new CreateException(e.getMessage());
        }
    }
}
