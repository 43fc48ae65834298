/*
 * Lets a SIL script ask whether it is running against an issue. The result is true only when the
 * context exists and holds meta information under the key "issue". It takes no parameters and,
 * unlike the other routines here, uses the two-argument AbstractRoutine constructor.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

/**
 * Returns an indication whether sil is executed in the 'issue' context
 *
 */
public class IsIssueContext extends AbstractRoutine<MutableBoolean> {

    private static final SILType[] TYPES = new SILType[0];
    private static final SILType<MutableBoolean> RETURN_TYPE = TypeInst.BOOLEAN;


    public IsIssueContext(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        // A null context gives false rather than an exception.
        final boolean result = context != null && context.getMetaInformation("issue") != null;

        return SILValueFactory.bool(result);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "()";
    }

}
