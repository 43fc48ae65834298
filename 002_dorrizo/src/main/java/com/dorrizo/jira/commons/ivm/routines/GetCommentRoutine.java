/*
 * Exposes the comment entered for the current workflow transition as a SIL routine that takes no
 * arguments. It reads the "comment" entry from the WebWork action context's single-value request
 * parameters and logs it at debug level; an absent entry becomes an empty string.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webwork.action.ActionContext;

/**
 * Returns the comment that the user of the workflow has added when performing the current transition.
 */
public class GetCommentRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(
        GetCommentRoutine.class);
    /**
     * The signature is empty because the routine takes no arguments, which matches the "()" that
     * getParams reports.
     */
    private static SILType[] types = new SILType[0];

    public GetCommentRoutine(String ns) {
        super(ns, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx,
        List<SILValue> params) {
        // The value comes from the request of the action currently executing, and params is
        // ignored. Map.get returns null when no comment was entered.
        Object o = ActionContext.getSingleValueParameters().get("comment");

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Comment is >>%s<<", o));
        }

        // A null parameter becomes "", so scripts get an empty string instead of null.
        return SILValueFactory.string((o != null) ? (String) o : "");
    }

    @Override
    public String getParams() {
        return "()";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
