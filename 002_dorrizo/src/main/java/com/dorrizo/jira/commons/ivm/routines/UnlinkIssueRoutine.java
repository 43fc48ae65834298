/*
 * Removes the link of a named link type between two issues, in both directions, for a script
 * routine that takes two issue keys and a link type name. executeRoutine trims and checks each
 * argument, loads both issues and looks up the link type by name. removeLink then finds and
 * deletes the link from the first issue to the second, and is called a second time with the two
 * issues swapped. Every failure is logged, and the same default string value is returned in every
 * case, so the result does not show whether anything was removed.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Does the reverse of the <tt>LinkIssueRoutine</tt> function */
public class UnlinkIssueRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(UnlinkIssueRoutine.class);

	private static SILType[] types = new SILType[] {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};

	public UnlinkIssueRoutine(String name) {
		super(name, types);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String issueKey1 = StringUtils.trim(params.get(0).toStringValue());
		// This single value is returned on every path, whether or not a link was removed.
		SILValue<MutableString> ret = SILValueFactory.string();
		
		if (issueKey1 == null) {
			LOG.error("No source issue provided.");
			return ret;
		}
		
		// Each argument is read and trimmed only after the one before it passed, so a null first
		// key stops before the other arguments are converted.
		String issueKey2 = StringUtils.trim(params.get(1).toStringValue());
		if (issueKey2 == null) {
			LOG.error("No destination issue provided.");
			return ret;
		}
		
		String issueLinkTypeName = StringUtils.trim(params.get(2).toStringValue());
		if (issueLinkTypeName == null) {
			LOG.error("No link type name provided.");
			return ret;
		}
		
		MutableIssue issue1 = JiraManagers.getIssueManager().getIssueObject(issueKey1);
		if (issue1 == null) {
			LOG.error(String.format("No such issue >>%s<<", issueKey1));
			return ret;
		}
		
		MutableIssue issue2 = JiraManagers.getIssueManager().getIssueObject(issueKey2);
		if (issue2 == null) {
			LOG.error(String.format("No such issue >>%s<<", issueKey2));
			return ret;
		}
		
		IssueLinkTypeManager iltm = JiraManagers.getIssueLinkTypeManager();
		Collection<IssueLinkType> linkTypes = iltm.getIssueLinkTypesByName(issueLinkTypeName);
		// Several link types may share a name; only the first one the iterator yields is used.
		if (linkTypes != null && linkTypes.size() > 0) {
			Iterator<IssueLinkType> linkTypesIterator = linkTypes.iterator();
			IssueLinkType linkType = linkTypesIterator.next();
			// Both directions are tried because a link is looked up from a source to a
			// destination. The direction that has no link only logs at debug level and returns.
			removeLink(issue1, issue2, linkType);
			removeLink(issue2, issue1, linkType);
		} else {
			LOG.error(String.format("No issue link type with the name >>%s<< defined.", issueLinkTypeName));
		}
		
		return ret;
	}

	@Override
	public String getParams() {
		return "(issueKey1, issueKey2, issueLinkTypeName)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}
	
	/**
	 * Looks up the link by the two issue ids and the link type id in that order, so issue1 is
	 * treated as the source and issue2 as the destination.
	 */
	private void removeLink(MutableIssue issue1, MutableIssue issue2, IssueLinkType linkType) {
		LOG.debug(String.format("Removing issue link %s, source: %s, destination: %s", linkType.getName(), issue1.getKey(), issue2.getKey()));
		
		IssueLinkManager ilm = JiraManagers.getIssueLinkManager();
		IssueLink link = ilm.getIssueLink(issue1.getId(), issue2.getId(), linkType.getId());
		if (link == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(
					"No link >>%s<< found between source issue >>%s<< and destination issue>>%s<<", 
					linkType.getName(), issue1.getKey(), issue2.getKey()
				));
			}
			return;
		}
		
		try {
			// The removal is made as the logged-in user from CurrentUserHelper. A RemoveException
			// is logged with its message only and is not rethrown, so the second direction is
			// still attempted.
			ilm.removeIssueLink(link, CurrentUserHelper.getLoggedInDirectoryUser());
		} catch (RemoveException e) {
			LOG.error(String.format("Exception in removing issue link: %s!", e.getMessage()));
		}
	}

}
