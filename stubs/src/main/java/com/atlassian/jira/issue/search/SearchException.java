// Stand-in for the host's com.atlassian.jira.issue.search.SearchException (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
