/*
 * Exposes absolute value as a one-parameter SIL routine. executeRoutine reads the first argument
 * as a double, applies Math.abs and wraps the result with SILValueFactory.number, while
 * getReturnType and getParams report the number type and the "(number)" signature.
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
 * Returns the absolute value of a double value.
 * <p/>
 * @sil.params number
 */
public class AbsRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER};

    public AbsRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return types[0];
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);
        // Math.abs turns -3.5 into 3.5 and leaves NaN as NaN.
        double nr = val.toDoubleValue();
        return SILValueFactory.number(Math.abs(nr));
    }

    @Override
    public String getParams() {
        return "(number)";
    }
}
