// Stand-in for the host's com.atlassian.jira.issue.search.SearchProvider (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchProvider {
    SearchResults search(Query query, ApplicationUser searcher, PagerFilter pager) throws SearchException;
}
