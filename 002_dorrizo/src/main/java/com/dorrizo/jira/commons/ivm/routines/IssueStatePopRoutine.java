/*
 * Pops the state stack of an issue and returns the popped values to the script as a string array.
 * Unlike IssueStatePopAndSetRoutine, it neither writes the values back to the issue nor saves it.
 * A null field list pops without naming fields; otherwise the named fields are passed to pop.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.stack.IssueStateStack;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

/**
 * Issue stack pop
 *
 */
public class IssueStatePopRoutine extends AbstractIssueStateRoutine<KeyableArraySILObject<MutableString>> {

    public IssueStatePopRoutine(String name) {
        super(name);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> doStackOperation(SILContext ctx, SILIssue issue, List<String> fields) {
        final IssueStateStack stack = new IssueStateStack(issue);

        if (fields != null) {
            return mapToSilList(stack.pop(fields));
        }

        return mapToSilList(stack.pop());
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
