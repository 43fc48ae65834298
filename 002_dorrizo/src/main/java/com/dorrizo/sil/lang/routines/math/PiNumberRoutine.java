/*
 * Exposes π as a parameterless SIL routine. The zero-length parameter array declares no arguments,
 * and executeRoutine ignores its context and parameters and always wraps Math.PI as a number.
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
 * Returns the number PI.
 * <p/>
 * @sil.params
 */
public class PiNumberRoutine extends AbstractRoutine<MutableDouble> {

    /**
     * Zero-length, so no arguments are declared, matching the "()" reported by getParams.
     */
    private static final SILType[] types = new SILType[0];
    private static final SILType<MutableDouble> retType = TypeInst.NUMBER;

    public PiNumberRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        // Math.PI is the double closest to π, about 3.14159.
        return SILValueFactory.number(Math.PI);
    }

    @Override
    public String getParams() {
        return "()";
    }
}
