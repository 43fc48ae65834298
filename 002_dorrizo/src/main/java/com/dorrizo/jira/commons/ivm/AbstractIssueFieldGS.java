/*
 * Base for issue field getter/setters. SIL reads fetch the Jira value and convert it with the
 * issue's descriptor. SIL writes convert first and then store through setJiraValue, so subclasses
 * only supply raw Jira access and the descriptor.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.sil.lang.value.SILValue;

public abstract class AbstractIssueFieldGS<J, S> implements IssueFieldGS<J, S>
{
	protected boolean constant = false;

	public AbstractIssueFieldGS(boolean constant)
	{
		this.constant = constant;
	}
	
	@Override
	public SILValue<S> getSILValue(MutableIssue issue)
	{
		return getDescriptor(issue).toSILValue(getJiraValue(issue));
	}

	@Override
	public void setSILValue(MutableIssue issue, SILValue<S> silv)
	{
		setJiraValue(issue, getDescriptor(issue).toJiraValue(silv));
	}

	@Override
	public boolean isConstant()
	{
		return this.constant;
	}

}
