/*
 * Exposes e raised to a power as a one-parameter SIL routine. executeRoutine returns an empty
 * number for a null argument and otherwise wraps Math.exp of the argument's double value.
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
 * Returns Euler's number e raised to the power of the given number
 * <p/>
 * @sil.params number
 */
public class ExpRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER};

    public ExpRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return types[0];
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);
        // Math.exp(1) gives about 2.71828 and exp(0) gives 1.0. Inputs above roughly 709.78
        // overflow to Infinity, and large negative ones underflow to 0.0.
        return (val.isNull()) ? SILValueFactory.number() : SILValueFactory.number(Math.exp(val.toDoubleValue()));
    }

    @Override
    public String getParams() {
        return "(number)";
    }
}
