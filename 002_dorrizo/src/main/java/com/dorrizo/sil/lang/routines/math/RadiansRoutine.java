/*
 * Exposes degree-to-radian conversion as a one-parameter SIL routine. Its executeRoutine maps a
 * null argument to an empty number and otherwise wraps Math.toRadians of the argument's double
 * value.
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
 * Converts degrees to radians.
 * <p/>
 * @sil.params degrees
 */
public class RadiansRoutine extends AbstractRoutine<MutableDouble> {

    /**
     * Declares a single number parameter; getReturnType reports NUMBER on its own.
     */
    private final static SILType[] types = {TypeInst.NUMBER};

    public RadiansRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);

        // Math.toRadians multiplies by π/180, so 180 becomes about 3.14159 and 90 about 1.5708.
        return (val.isNull()) ? SILValueFactory.number() : SILValueFactory.number(Math.toRadians(val.toDoubleValue()));
    }

    @Override
    public String getParams() {
         return "(degrees)";
    }
}
