/*
 * Provides a script routine that takes one JQL string and returns, as a number, how many issues
 * match it. The query is parsed for the logged-in user through the search service and then run
 * through the search provider, both obtained from JiraManagers. An empty or invalid query logs an
 * error and yields 0. A search failure is logged and rethrown as a SILException.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * user defined routine to count the number of issues
 * returned by a generic JQL statement
 *
 */
public class CountIssuesRoutine extends AbstractRoutine<MutableDouble> {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(CountIssuesRoutine.class);

    /**
     * One string parameter, the JQL text, read as params.get(0) in executeRoutine.
     */
    private static final SILType[] TYPES = { TypeInst.STRING };

    /**
     * Constructor.
     *
     * @param name routine name
     */
    public CountIssuesRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {
        String jqlQuery = (params.get(0)).toStringValue();
        final ApplicationUser user = CurrentUserHelper.getLoggedInUser();

        // Only the exact empty string is caught here; a query made only of spaces is passed on to
        // the parser unchanged.
        if (jqlQuery.equals("")) {
            LOG.error("Empty query: please provide a query to be executed!");
            return SILValueFactory.number(0);
        }
        // An anonymous caller is passed to the parser as a null user, so the query is parsed
        // without a user.
        final SearchService.ParseResult parseResult = JiraManagers.getSearchService().parseQuery(user != null ? user.getDirectoryUser() : null, jqlQuery);
        if (parseResult.isValid()) {
            /**
             * if the search (jqlQuery) is valid then execute the query and return the
             * total record found
             */
            final Query q = parseResult.getQuery();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Parsed query is: %s", q.getQueryString()));
            }

            SearchResults results = null;
            try {
                // The unlimited pager filter makes the search return every matching issue, so the
                // count below is the full total rather than one page.
                results =
                        JiraManagers.getSearchProvider().search(q, user, PagerFilter.getUnlimitedFilter());
            } catch (SearchException e) {
                LOG.error(e.getMessage());
                // A search failure is surfaced to the script as a SILException instead of being
                // turned into a 0 result.
                throw new SILException(e.getMessage());
            }
            Collection<Issue> issues = results.getIssues();
            // A null issue collection counts as 0; a query matching 12 issues returns the number
            // 12.
            return SILValueFactory.number(issues != null ? issues.size() : 0);
        } else {
            LOG.error(String.format("Invalid query. Errors were: %s", parseResult.getErrors().getErrorMessages()));
        }

        // Reached only when parsing failed, after its error messages were logged.
        return SILValueFactory.number(0);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public String getParams() {
        return "(jql)";
    }
}
