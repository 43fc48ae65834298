/*
 * Resolver that saves at once. Each assignment to an issue or issue-field variable immediately
 * saves that variable's SILIssue. As a result, applyResults has nothing pending and always returns
 * an empty list.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImmediateIssueVariableResolver extends IssueVariableResolver
{
    private static final Log LOG = LogFactory.getLog(ImmediateIssueVariableResolver.class);

    public ImmediateIssueVariableResolver(MutableIssue issue)
    {
        super(issue);
    }

    @Override
	public Collection<SILIssue> applyResults()
    {
    	return new ArrayList<SILIssue>();
    }

    @Override
	public void notifySetVariable(Variable v, SILValue value)
    {
    	if (v == null)
    		return;
    	
    	// Every assignment triggers its own save, so three assignments to one issue save it three
    	// times.
    	if (v instanceof IssueVariable)
    		((IssueVariable)v).getSilIssue().saveFieldsToIssue(true);
    	else if (v instanceof IssueFieldVariable)
    		((IssueFieldVariable)v).getSilIssue().saveFieldsToIssue(true);
    }
}
