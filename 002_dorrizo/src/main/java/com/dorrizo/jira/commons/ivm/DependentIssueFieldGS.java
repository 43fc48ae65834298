/*
 * Getter/setter for a field derived from a parent field, with conversions both ways.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;

public interface DependentIssueFieldGS<J, S, PJ> extends IssueFieldGS<J, S>
{
	J getFromParentValue(PJ parentValue, MutableIssue issue);
	
	PJ getParentValue(J value, MutableIssue issue);
}
