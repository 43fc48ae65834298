/*
 * Exposes the constant e as a parameterless SIL routine. The empty parameter array declares no
 * arguments, and executeRoutine ignores its context and parameter list and always wraps Math.E as
 * a number.
 */
package com.dorrizo.sil.lang.routines.math;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

/**
 * Returns Euler's number e, the base of natural logarithms
 * <p/>
 * @sil.params
 */
public class EnumberRoutine extends AbstractRoutine<MutableDouble> {

    /**
     * A zero-length array, so the routine is registered with no parameters, matching the "()" that
     * getParams reports.
     */
    private static final SILType[] types = new SILType[0];
    private static final SILType<MutableDouble> RET_TYPE = TypeInst.NUMBER;

    public EnumberRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        return SILValueFactory.number(Math.E);
    }

    @Override
    public String getParams() {
        return "()";
    }
}
