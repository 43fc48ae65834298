// Stand-in for the host's com.atlassian.jira.security.groups.GroupManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import java.util.Collection;

public interface GroupManager {
    boolean groupExists(String groupName);

    Group getGroup(String groupName);

    Group getGroupObject(String groupName);

    Collection<User> getUsersInGroup(String groupName);

    Collection<User> getUsersInGroup(Group group);

    boolean isUserInGroup(User user, Group group);

    Collection<Group> getGroupsForUser(String userName);
}
