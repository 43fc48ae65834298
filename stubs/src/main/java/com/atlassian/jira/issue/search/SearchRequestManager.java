// Stand-in for the host's com.atlassian.jira.issue.search.SearchRequestManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;

public interface SearchRequestManager {
    SearchRequest getOwnedSearchRequestByName(ApplicationUser author, String name);
}
