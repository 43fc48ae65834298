/*
 * Re-indexes every issue of the instance when called from a script with no arguments, and returns
 * the count reported by the index manager as a script number. Indexing runs with a null task
 * context, so no progress is reported, and the call blocks until reIndexAll returns.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.task.context.Contexts;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Re-indexes the instance, returns number of indexed issues
 * 
 * 
 */
public class ReindexRoutine extends AbstractRoutine<MutableDouble> {

    private static final Log LOG = LogFactory.getLog(ReindexRoutine.class);
    /**
     * The empty array declares that the routine takes no arguments, so executeRoutine never reads
     * params.
     */
    private static final SILType[] types = new SILType[] {};
    private static final SILType<MutableDouble> RETURN_TYPE = TypeInst.NUMBER;

    public ReindexRoutine(String name) {
        super(name, types, true);
    }

    @Override
    protected SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {
        // The long count from reIndexAll is boxed and wrapped as a script number, which is the
        // routine's declared return type.
        return SILValueFactory.number(Long.valueOf(ComponentAccessor.getIssueIndexManager().reIndexAll(Contexts.nullContext())));
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "()";
    }


}
