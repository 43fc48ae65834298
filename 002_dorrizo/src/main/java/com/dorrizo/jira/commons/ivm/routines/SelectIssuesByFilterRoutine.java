/*
 * Runs a saved filter found by name and owner and returns the keys of the matching issues as a
 * string array. The routine accepts either one argument, the filter name, or two, the filter name
 * and the owner's user name. Without an owner it looks among the filters of the current logged-in
 * user. The filter's query then runs as the logged-in user with no page limit, after the search
 * caches are cleared. An empty filter name, an unknown owner, a missing filter or a search failure
 * each throws a script error.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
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

public class SelectIssuesByFilterRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>>{

	private static final Log LOG = LogFactory.getLog(SelectIssuesByFilterRoutine.class);

	/**
	 * Two accepted signatures: one string (filter name) or two strings (filter name, owner).
	 */
	private static final SILType TYPES[][];

	static {
		TYPES = new SILType[2][];
		TYPES[0] = new SILType[1];
		TYPES[0][0] = TypeInst.STRING;
		TYPES[1] = new SILType[2];
		TYPES[1][0] = TypeInst.STRING;
		TYPES[1][1] = TypeInst.STRING;
	}

	public SelectIssuesByFilterRoutine(String name) {
		super(name,TYPES,false);
	}

	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {

		String ownerParam = null;
		// The owner is read only when the script passed a second argument.
		if (params.size() > 1) {
			ownerParam = params.get(1).toStringValue();
		}

		String filterName = params.get(0).toStringValue();

		// Unlike the plain query routine, an empty name is an error here rather than an empty
		// result.
		if (filterName.equals("")){
			String msg = "Empty filter name: please provide a filter name to be executed!";
			LOG.error(msg);
			throw new SILException(msg);
		}

		ApplicationUser user = CurrentUserHelper.getLoggedInUser();

		SearchRequest sr = null;

		ApplicationUser owner = user;
		// ownerName is used only in error messages; with no logged-in user and no owner argument
		// it stays null and the message prints it as null.
		String ownerName = user!=null?user.getUsername():null;

		if (ownerParam != null) {
			owner = UserHelper.toUserObject(ownerParam);
			ownerName = ownerParam;
		}

		// Example: one argument and no logged-in user leaves owner null, so the routine throws
		// here before any filter lookup.
		if (owner == null) {
			String msg = String.format("The owner %s could not be found as a Jira user!", ownerName);
			LOG.error(msg);
			throw new SILException(msg);
		}

		SearchRequestManager srManager = JiraManagers.getSearchRequestManager();
		// The name is matched only among filters owned by this user.
		sr = srManager.getOwnedSearchRequestByName(owner, filterName);


		if (sr != null) {
			Query q = sr.getQuery();
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Parsed query is: %s",q.getQueryString()));
			}
			SearchResults results = null;
			try {
				IssueUtils.safelyCleanSearchCaches();
				// The search runs as the logged-in user, not as the owner, so the results reflect
				// what the current user may see.
				results = JiraManagers.getSearchProvider().search(q, user, PagerFilter.getUnlimitedFilter());
			} catch (SearchException e) {
				LOG.error(e.getMessage());
				throw new SILException(e.getMessage());
			}
			Collection<String> issues = new ArrayList<String>();
			// Keys are collected in the order the search returns the issues.
			for (Issue i : results.getIssues()) {
				issues.add(i.getKey());
			}
			SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray(issues);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Issues are: %s",ret.toString()));
			}
			return ret;
		} else {
			String msg = String.format("The filter named %s for the owner %s could not be found!", filterName, ownerName);
			LOG.error(msg);
			throw new SILException(msg);
		}

	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}

	@Override
	public String getParams() {
		return "(filterName, owner)";
	}

}
