/*
 * Exposes radian-to-degree conversion as a one-parameter SIL routine. Its executeRoutine maps a
 * null argument to an empty number and otherwise wraps Math.toDegrees of the argument's double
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
 * Converts radians to degrees
 * <p/>
 * @sil.params radians
 */
public class DegreesRoutine extends AbstractRoutine<MutableDouble> {

    /**
     * Declares one number parameter; getReturnType also reports this entry as the return type.
     */
    private final static SILType[] types = {TypeInst.NUMBER};

    public DegreesRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return types[0];
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);

        // Math.toDegrees multiplies by 180/π, so π becomes 180.0 and 1 becomes about 57.2958.
        return (val.isNull()) ? SILValueFactory.number() : SILValueFactory.number(Math.toDegrees(val.toDoubleValue()));

    }

    @Override
    public String getParams() {
        return "(radians)";
    }
}
