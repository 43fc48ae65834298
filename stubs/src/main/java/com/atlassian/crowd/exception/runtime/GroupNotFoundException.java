// Stand-in for the host's com.atlassian.crowd.exception.runtime.GroupNotFoundException (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.exception.runtime;

public class GroupNotFoundException extends RuntimeException {
    public GroupNotFoundException(String groupName) {
        super("Group <" + groupName + "> does not exist");
    }
}
