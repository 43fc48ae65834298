/*
 * SIL variable bound to one field of a SILIssue. Its constant flag and type are taken from the
 * issue at construction, and reads return the issue's current field value. Writes go through the
 * base class, are copied back into the issue, and are then reported to the resolver, which decides
 * when the issue is saved.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.VariableImpl;
import com.dorrizo.sil.lang.grammar.ASTAccessorExecutorNode;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueFieldVariable<T> extends VariableImpl<T>
{
    private static final long serialVersionUID = 3906539078156848097L;

    private static final Log LOG = LogFactory.getLog(IssueFieldVariable.class);

    private SILIssue silIssue;
    private IssueVariableResolver resolver;

    public IssueFieldVariable(String normalizedFieldName, SILIssue silIss,
            IssueVariableResolver resolver)
    {
        // silIss must not be null, because it is asked for the constant flag and type before
        // anything is stored.
        super(silIss.isConstant(normalizedFieldName), normalizedFieldName,
                silIss.typeOf(normalizedFieldName));

        silIssue = silIss;
        this.resolver = resolver;
    }

    public SILIssue getSilIssue()
    {
        return silIssue;
    }

    @Override
    public SILValue<T> getValue()
    {
        // The value is read from the issue on each call, so changes made to the issue elsewhere
        // are seen.
        return (SILValue<T>) silIssue.getFieldValue(getName());
    }

    @Override
    public void setAccessedValue(SILValue newValue,
            List<ASTAccessorExecutorNode> accessors)
    {
    	// Accessors on "parent" address the parent issue's variable, not this field
    	if (getName().equals("parent") && accessors != null && accessors.size() > 0)
    	{
    		// The field's value, as a string, names the variable to resolve, and the assignment
    		// with its accessors is handed to that variable instead.
    		this.resolver.getVariable(this.getValue().toStringValue()).setAccessedValue(newValue, accessors);
    	}
    	else
    	{
	        // After the base class handles the assignment, the value is copied into the issue
	        // field. The resolver is told last, and it may save the issue at once or only record
	        // it.
	        super.setAccessedValue(newValue, accessors);
	        silIssue.setFieldValue(getName(), getValue());
	        resolver.notifySetVariable(this, getValue());
    	}
    }

}
