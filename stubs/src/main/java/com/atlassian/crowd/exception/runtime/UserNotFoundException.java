// Stand-in for the host's com.atlassian.crowd.exception.runtime.UserNotFoundException (Jira and its libraries are not rebuilt).
package com.atlassian.crowd.exception.runtime;

public class UserNotFoundException extends RuntimeException {
    public UserNotFoundException(String userName) {
        super("User <" + userName + "> does not exist");
    }
}
