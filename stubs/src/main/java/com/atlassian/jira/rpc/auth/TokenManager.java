// Stand-in for the host's com.atlassian.jira.rpc.auth.TokenManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.rpc.auth;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemotePermissionException;

public interface TokenManager {
    String login(String userName, String password) throws RemoteAuthenticationException;

    boolean logout(String token);

    User retrieveUserNoPermissionCheck(String token) throws RemoteAuthenticationException, RemotePermissionException;
}
