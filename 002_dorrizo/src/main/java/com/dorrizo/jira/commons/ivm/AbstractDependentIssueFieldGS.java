/*
 * Getter/setter for a value derived from another field. Reads fetch the parent's Jira value and
 * convert it with getFromParentValue. Writes convert with getParentValue and store through the
 * parent, so this field has no storage of its own.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;

public abstract class AbstractDependentIssueFieldGS <J, S, PJ, PS> extends AbstractStaticIssueFieldGS<J, S> implements DependentIssueFieldGS<J, S, PJ>
{
	private IssueFieldGS<PJ, PS> parentGS;

	public AbstractDependentIssueFieldGS(FieldDescriptor<J, S> adapter, IssueFieldGS<PJ, PS> parentGS)
	{
		this(adapter, parentGS, false);
	}
	
	public AbstractDependentIssueFieldGS(FieldDescriptor<J, S> adapter, IssueFieldGS<PJ, PS> parentGS, boolean constant)
	{
		super(adapter, constant);

		this.parentGS = parentGS;
	}
	
	public AbstractDependentIssueFieldGS(FieldDescriptor<J, S> adapter, String parentField)
	{
		super(adapter);

		// Looks up the parent by its standard field name. This constructor always leaves the field
		// non-constant.
		this.parentGS = IssueFields.getStandardFieldGetterSetter(parentField);
		
	}

	@Override
	public J getJiraValue(MutableIssue issue)
	{
		return getFromParentValue(parentGS.getJiraValue(issue), issue);
	}

	@Override
	public void setJiraValue(MutableIssue issue, J value)
	{
		parentGS.setJiraValue(issue, getParentValue(value, issue));
	}

}
