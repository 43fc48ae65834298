/*
 * A script variable named by an issue key whose value wraps a SILIssue. The root value cannot be
 * replaced; any assignment must go through a field access such as KEY.field. The new value is set
 * on the last accessor's value, the first accessed field is written back to the issue, and the
 * owning resolver is notified so it can track the change.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.grammar.ASTAccessorExecutorNode;
import com.dorrizo.sil.lang.grammar.ASTDotFieldAccessNode;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class maps the issue object to an issue key.
 */
public class IssueVariable implements Variable<SILIssue> {

    private static final long serialVersionUID = 3906539078156848097L;

    private static final Log LOG = LogFactory.getLog(IssueVariable.class);

    private String name;

    private SILIssue silIssue;

    private IssueVariableResolver resolver;

    /**
     * Built once in the constructor, around the same SILIssue held in silIssue.
     */
    private SILValue<SILIssue> value;

    public IssueVariable(SILIssue silIss, IssueVariableResolver resolver) {
        this.silIssue = silIss;
        this.resolver = resolver;
        this.name = silIss.getKey();
        value = SILValueFactory.ofType(IssueSILType.INST, silIss);
    }

    public SILIssue getSilIssue() {
        return silIssue;
    }

    public String getName() {
        return name;
    }

    public SILType<SILIssue> getType() {
        return value.getType();
    }

    public SILValue<SILIssue> getValue() {
        return value;
    }

    public void setValue(SILValue value) {
        // With no accessors, setAccessedValue always throws, so direct assignment to an issue
        // variable is rejected.
        setAccessedValue(value, null);
    }

    public boolean isConstant() {
        return false;
    }

    public void setAccessedValue(SILValue newValue, List<ASTAccessorExecutorNode> accessors) {
        // only field accesses on the issue may be set; the root issue value cannot change
        if (accessors == null || accessors.size() == 0) {
            String msg = String.format("Cannot change root issue value for variable %s", getName());
            LOG.error(msg);
            throw new UnsupportedSILOperationException(msg);
        }
        ASTAccessorExecutorNode first = accessors.get(0);
        if (!(first instanceof ASTDotFieldAccessNode)) {
            String msg = "Accessing something that is not a field on the issue ?!?!";
            LOG.error(msg);
            throw new UnsupportedSILOperationException(msg);
        }

        // For a chain such as KEY.field.part, this is the value of the last step, part, which
        // receives newValue.
        SILValue target = accessors.get(accessors.size() - 1).getValue(); // this is the node we have to set using newValue
        target.setValue(newValue);


        // write the accessed field's current value back onto the issue
        ASTDotFieldAccessNode fieldAcc = (ASTDotFieldAccessNode)first;
        String fieldName = IssueFields.normalizeName(fieldAcc.getAccessorName());
        // Passes the first accessed field's current value, just changed through the accessor
        // chain, back to setFieldValue.
        silIssue.setFieldValue(fieldName, silIssue.getFieldValue(fieldName));
        // The resolver is told about the whole issue value, not the single field's value.
        resolver.notifySetVariable(this, getValue());

    }
}
