/*
 * Computes the sine of a number in radians with Math.sin, returning the no-argument number value
 * when the parameter is null.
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

public class SinRoutine extends AbstractRoutine<MutableDouble> {

    private static final SILType[] types = { TypeInst.NUMBER };

    public SinRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {

        SILValue val = params.get(0);

        // Math.sin yields NaN for NaN or infinite input, so such values produce a NaN number value
        // rather than an error. For example, sin(PI/2) gives 1.0 and sin(0) gives 0.0.
        return val.isNull() ?
                SILValueFactory.number() :
                SILValueFactory.number(Math.sin(val.toDoubleValue()));
    }

    @Override
    public String getParams() {
        return "(number)";
    }
}
