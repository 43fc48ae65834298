/*
 * Parses a JQL string as the logged-in user, runs it with no page limit and returns the keys of
 * the matching issues as a string array. An empty query, or one that fails to parse, is logged and
 * gives an empty array. A failure while the search runs throws a script error. Search caches are
 * cleared just before each search.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectIssuesRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(SelectIssuesRoutine.class);
	
	private static SILType TYPES[] = new SILType[1];

	static {
		TYPES[0] = TypeInst.STRING;
	}

	public SelectIssuesRoutine(String name) {
		super(name,TYPES,false);
	}

	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {

		// The query is used as given, not trimmed, so a string of spaces passes the empty check
		// and goes on to the parser.
		String jqlQuery = params.get(0).toStringValue();
		
		ApplicationUser user = CurrentUserHelper.getLoggedInUser();
		
		// An empty query yields an empty array instead of an error, so scripts cannot tell it
		// apart from a query that matched nothing.
		if (jqlQuery.equals("")){
			LOG.error("Empty query: please provide a query to be executed!");
			return SILValueFactory.stringArray();
		}
		
		// Parsing uses the logged-in user's directory record, or null when nobody is logged in.
		SearchService.ParseResult parseResult = JiraManagers.getSearchService().parseQuery(user!=null?user.getDirectoryUser():null, jqlQuery);

		if(parseResult.isValid()) {
			Query q = parseResult.getQuery();
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Parsed query is: %s",q.getQueryString()));
			}
			SearchResults results = null;
			try {
				IssueUtils.safelyCleanSearchCaches();
				// With no page limit every matching issue is loaded, so the array is as large as
				// the full result set.
				results = JiraManagers.getSearchProvider().search(q, user, PagerFilter.getUnlimitedFilter());
			} catch (SearchException e) {
				// Search exceptions are rethrown as script errors with the same message, unlike
				// parse errors, which are only logged.
				LOG.error(e.getMessage());
				throw new SILException(e.getMessage());
			}
			Collection<String> issues = new ArrayList<String>();
			for (Issue i : results.getIssues()) {
				issues.add(i.getKey());
			}
			SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray(issues);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Issues are: %s",ret.toStringValue()));
			}
			return ret;
		} else {
			// After logging the parse errors, control falls through to the empty array below.
			LOG.error(String.format("Invalid query. Errors were: %s", parseResult.getErrors().getErrorMessages()));
		}
		
		return SILValueFactory.stringArray();
	}

	@Override
	public String getParams() {
		return "(jql)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}

}
