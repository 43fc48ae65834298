/*
 * Exposes the natural logarithm as a one-parameter SIL routine. executeRoutine returns an empty
 * number for a null argument and otherwise wraps Math.log of the argument's double value.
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
 * Returns the natural logarithm (base e) of a number.
 * <p/>
 * @sil.params number
 * <p/>
 */
public class LnRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER};

    public LnRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);

        // No range check is made, so Math.log yields -Infinity for 0 and NaN for negative inputs;
        // e gives 1.0 and 1 gives 0.0.
        return (val.isNull()) ? SILValueFactory.number() : SILValueFactory.number(Math.log(val.toDoubleValue()));
    }

    @Override
    public String getParams() {
        return "(number)";
    }
}
