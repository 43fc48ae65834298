/*
 * Returns the keys of an issue's sub-tasks as a string array, for a script routine that takes one
 * issue key. executeRoutine trims the key and hands a new list to gatherSubtasks, which fills it
 * in place. A null key returns stringArray() without any lookup. An unknown issue, or one with no
 * sub-tasks, yields an array built from an empty list, and the unknown issue is also logged as an
 * error.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubtasksRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(SubtasksRoutine.class);
	
	private static SILType[] types = new SILType[] {TypeInst.STRING};

	public SubtasksRoutine(String name) {
		super(name, types);
	}

	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
		String issueKey = StringUtils.trim(params.get(0).toStringValue());
		
		if (issueKey == null) {
			LOG.error("Cannot get subtasks for a null issue");
			return SILValueFactory.stringArray();
		}
		
		List<String> list = new ArrayList<String>();
		// gatherSubtasks returns nothing; its only result is the keys it appends to this list.
		gatherSubtasks(issueKey, list);
		
		return SILValueFactory.stringArray(list);
	}

	private void gatherSubtasks(String issueKey, List<String> list) {
		MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
		
		if (issue == null) {
			LOG.error(String.format("No such issue : %s", issueKey));
			return;
		}
		
		// Keys are added in the order the sub-task collection iterates, with no sorting and no
		// removal of duplicates.
		Collection<Issue> subtasks = issue.getSubTaskObjects();
		// A null collection is treated the same as having no sub-tasks.
		if (subtasks != null) {
			for (Issue i : subtasks) {
				list.add(i.getKey());
			}
		}
		
	}

	@Override
	public String getParams() {
		return "(issueKey)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}

}
