// Stand-in for the host's com.atlassian.jira.bc.filter.SearchRequestService (Jira and its libraries are not rebuilt).
package com.atlassian.jira.bc.filter;

public interface SearchRequestService {
}
