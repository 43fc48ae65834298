/*
 * Reads and writes one issue field, both as a raw Jira value and as a SIL value, through a
 * descriptor chosen per issue.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.sil.lang.value.SILValue;

public interface IssueFieldGS<J, S>
{
	J getJiraValue(MutableIssue issue);
	
	void setJiraValue(MutableIssue issue, J value);
	
	SILValue<S> getSILValue(MutableIssue issue);
	
	void setSILValue(MutableIssue issue, SILValue<S> silValue);
	
	FieldDescriptor<J, S> getDescriptor(MutableIssue issue);
	
	boolean isConstant();
	
}
