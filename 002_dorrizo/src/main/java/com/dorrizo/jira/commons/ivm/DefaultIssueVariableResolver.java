/*
 * Resolver that defers saving. Each assignment to an issue or issue-field variable only records
 * the owning SILIssue. applyResults later saves each recorded issue and returns them. Because a
 * set is used, an issue changed many times is saved once, provided its SILIssue instances compare
 * equal.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultIssueVariableResolver extends IssueVariableResolver
{
    private static final Log LOG = LogFactory.getLog(DefaultIssueVariableResolver.class);

    private Set<SILIssue> modifiedIssues = new HashSet<SILIssue>();

    public DefaultIssueVariableResolver(MutableIssue issue)
    {
        super(issue);
    }

    @Override
	public Collection<SILIssue> applyResults()
    {
    	LOG.debug("=====================================");
    	for (SILIssue si : modifiedIssues)
    	{
            if (LOG.isDebugEnabled())
            {
                LOG.debug(String.format("Default issue variable resolver - Saving issue: %s", si.getKey()));
            }
    		
    		// Every issue is saved with true. The order is the HashSet's iteration order, which is
    		// unspecified.
    		si.saveFieldsToIssue(true);
    	}
    	LOG.debug("=====================================");
    	
    	// Returns the live set itself, which still holds the issues after saving, and later
    	// notifications keep adding to it.
    	return this.modifiedIssues;
    }

    @Override
	public void notifySetVariable(Variable v, SILValue value)
    {
    	if (v == null)
    		return;
    	
    	// Any other kind of variable is ignored and marks no issue as changed.
    	if (v instanceof IssueVariable)
    		registerUpdatedIssue(((IssueVariable)v).getSilIssue());
    	else if (v instanceof IssueFieldVariable)
    		registerUpdatedIssue(((IssueFieldVariable)v).getSilIssue());
    }
    
    public void registerUpdatedIssue(SILIssue issue)
    {
    	modifiedIssues.add(issue);
    }
    
    private boolean isModified(SILIssue iss)
    {
    	return modifiedIssues.contains(iss);
    }
}
