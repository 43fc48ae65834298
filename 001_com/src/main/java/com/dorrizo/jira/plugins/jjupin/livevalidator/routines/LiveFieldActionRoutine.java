/*
 * Generic single-field script routine whose action type is fixed per instance at construction, so
 * one class can back several routine names. Each call trims the one string argument as a field
 * name and records a FieldAction of that type in LocalReturnStore, using the session from the
 * context metadata. A null name logs an error and stores nothing, and both paths return the same
 * value from SILValueFactory.string().
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldActionType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldActionRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(LiveFieldActionRoutine.class);

    private static SILType[] types = new SILType[]{ TypeInst.STRING };
    /**
     * Set once in the constructor, and applied to every action that this routine instance records.
     */
    private FieldActionType actionType;

    public LiveFieldActionRoutine(String name, FieldActionType actionType) {
        super(name, types, false);
        this.actionType = actionType;
    }
    @Override
    protected SILValue<MutableString> executeRoutine( SILContext ctx,
                                List<SILValue> params) {
        String field =  StringUtils.trim(params.get(0).toStringValue());
        // The error message names this routine via getName, so one shared class still produces
        // distinguishable logs.
        if(field==null){
            LOG.error(String.format("No field provided for %s routine.", this.getName()));
            return SILValueFactory.string();
        }
        FieldAction action = new FieldAction(field, actionType);
        LocalReturnStore.addAction(action, (HttpSession)ctx.getMetaInformation("sil.http.session"));
        return SILValueFactory.string();
    }
    @Override
    public String getParams() {
        return "(field)";
    }
    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
