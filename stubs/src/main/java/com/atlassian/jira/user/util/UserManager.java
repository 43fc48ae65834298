// Stand-in for the host's com.atlassian.jira.user.util.UserManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface UserManager {
    ApplicationUser getUserByKey(String userKey);

    ApplicationUser getUserByName(String userName);

    Collection<User> getAllUsers();

    Directory getDirectory(Long directoryId);

    boolean canUpdateUser(ApplicationUser user);

    void updateUser(User user);
}
