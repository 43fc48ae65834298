// Stand-in for the host's com.atlassian.jira.issue.search.SearchRequest (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public class SearchRequest {
    private final Query query;

    public SearchRequest(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }
}
