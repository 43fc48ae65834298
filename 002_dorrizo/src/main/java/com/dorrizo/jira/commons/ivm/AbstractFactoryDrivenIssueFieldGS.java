/*
 * Getter/setter whose descriptor is built for each issue by a factory instead of being fixed.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;

public abstract class AbstractFactoryDrivenIssueFieldGS<J, S> extends AbstractIssueFieldGS<J, S>
{
	private CustomFieldDescriptorFactory<J, S> factory;

	public AbstractFactoryDrivenIssueFieldGS(CustomFieldDescriptorFactory<J, S> factory)
	{
		this(factory, false);
	}
	
	public AbstractFactoryDrivenIssueFieldGS(CustomFieldDescriptorFactory<J, S> factory, boolean isConstant)
	{
		super(isConstant);

		this.factory = factory;
	}
	
	@Override
	public FieldDescriptor<J, S> getDescriptor(MutableIssue issue)
	{
		// The factory receives the issue but a null CustomField, so it must work from the issue
		// alone. It is asked again on every call.
		return this.factory.createDescriptor(issue, null);
	}

}
