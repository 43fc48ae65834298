/*
 * Pushes the state of an issue onto its state stack for a SIL script, either for the listed fields
 * or, when the list is null, with no fields named. It returns the no-argument string value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.stack.IssueStateStack;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

/**
 * Issue stack push
 *
 */
public class IssueStatePushRoutine extends
        AbstractIssueStateRoutine<MutableString> {


    public IssueStatePushRoutine(String name) {
        super(name);
    }

    @Override
    protected SILValue<MutableString> doStackOperation(SILContext ctx, SILIssue issue, List<String> fields) {
        // A new stack object wraps the issue on each call, as in the other stack routines here.
        final IssueStateStack stack = new IssueStateStack(issue);

        if (fields != null) {
            stack.push(fields);
        } else {
            stack.push();
        }

        return SILValueFactory.string();
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
