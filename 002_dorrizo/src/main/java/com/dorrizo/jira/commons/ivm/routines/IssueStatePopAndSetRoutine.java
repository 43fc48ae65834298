/*
 * Restores saved field values of an issue from its state stack, writes them back and returns them
 * to the script as a string array. AbstractIssueStateRoutine handles the arguments and calls
 * doStackOperation with the SIL issue and an optional list of fields.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.DefaultIssueVariableResolver;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.stack.IssueStateStack;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;
import java.util.Map;

/**
 *  Issue state pop and set
 *
 */
public class IssueStatePopAndSetRoutine extends AbstractIssueStateRoutine<KeyableArraySILObject<MutableString>> {


    public IssueStatePopAndSetRoutine(String name) {
        super(name);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> doStackOperation(SILContext ctx, SILIssue issue, List<String> fields) {
        final IssueStateStack stack = new IssueStateStack(issue);

        final Map<String, String> values;
        // A null field list uses the no-argument popAndSet; otherwise only the listed fields are
        // passed on.
        if (fields != null) {
            values = stack.popAndSet(fields);
        } else {
            values = stack.popAndSet();
        }

        // With DefaultIssueVariableResolver the issue is only registered as updated instead of
        // saved here; any other resolver leads to an immediate saveFieldsToIssue(true).
        if (ctx.getVariableResolver() instanceof DefaultIssueVariableResolver) {
            ((DefaultIssueVariableResolver) ctx.getVariableResolver()).registerUpdatedIssue(issue);
        } else {
            issue.saveFieldsToIssue(true);
        }

        return mapToSilList(values);
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
