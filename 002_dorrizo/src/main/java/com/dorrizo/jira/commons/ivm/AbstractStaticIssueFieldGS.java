/*
 * Getter/setter whose descriptor is fixed at construction and returned for every issue, whatever
 * the issue argument. The single-argument constructor makes the field non-constant.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;

public abstract class AbstractStaticIssueFieldGS<J, S> extends AbstractIssueFieldGS<J, S>
{
	private FieldDescriptor<J, S> adapter;

	public AbstractStaticIssueFieldGS(FieldDescriptor<J, S> adapter)
	{
		this(adapter, false);
	}
	
	public AbstractStaticIssueFieldGS(FieldDescriptor<J, S> adapter, boolean constant)
	{
		super(constant);

		this.adapter = adapter;
	}
	
	@Override
	public FieldDescriptor<J, S> getDescriptor(MutableIssue issue)
	{
		return this.adapter;
	}

}
