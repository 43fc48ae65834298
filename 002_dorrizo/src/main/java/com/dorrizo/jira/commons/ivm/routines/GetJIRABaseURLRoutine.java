package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

/**
 * Routine that determines the JIRA external base URL.
 * 
 *
 */
public class GetJIRABaseURLRoutine extends AbstractRoutine<MutableString> {
    /**
     * Types array definition. Must be defined prior to constructor call.
     */
    private static final SILType[] types = new SILType[]{};

    /**
     * Initialize the routine using its name.
     * 
     * @param name
     */
    public GetJIRABaseURLRoutine(String name) {
        // The types array is static, so it is set up when the class loads and is ready before any
        // instance passes it to super. It is empty, so the routine takes no arguments.
        super(name, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
        // The property is read on every call, so a changed base URL is picked up without creating
        // the routine again.
        String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString("jira.baseurl");
        return SILValueFactory.string(baseUrl);
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        // The empty parentheses match the empty types array.
        return "()";
    }
}
