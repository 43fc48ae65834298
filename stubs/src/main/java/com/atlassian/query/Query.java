// Stand-in for the host's com.atlassian.query.Query (Jira and its libraries are not rebuilt).
package com.atlassian.query;

public interface Query {
    String getQueryString();
}
